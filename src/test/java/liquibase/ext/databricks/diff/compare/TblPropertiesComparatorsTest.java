/*
 * Builds schemas dev and prod in catalog diffs, with matching tables and a view that differ in
 * chosen TBLPROPERTIES and comments, and snapshots each schema once. Each test runs a Databricks
 * table or view comparator at the head of a chain ahead of Liquibase's own comparators, with
 * settings in a child scope. It asserts the set of difference field names left, first with default
 * settings and then with exclude patterns or ignoreAll configured.
 */
package liquibase.ext.databricks.diff.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.diff.Difference;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.DefaultDatabaseObjectComparator;
import liquibase.diff.compare.core.TableComparator;
import liquibase.ext.databricks.StandIn;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TblPropertiesComparatorsTest {

    private static Database database;
    private static DatabaseSnapshot reference;
    private static DatabaseSnapshot comparison;
    /**
     * A single mapping from dev to prod in the same catalog, so the chain compares objects across
     * the two schemas.
     */
    private static final CompareControl.SchemaComparison[] SCHEMAS = {new CompareControl.SchemaComparison(
            new CatalogAndSchema("diffs", "dev"), new CatalogAndSchema("diffs", "prod"))};

    @BeforeAll
    static void snapshots() throws Exception {
        database = StandIn.open("diffs", "dev");
        // The dev flag makes the two schemas differ: delta.appendOnly and delta.feature.x become
        // true or false, and the comments and the team and pipelines.id values take the schema
        // name.
        for (String schema : new String[]{"dev", "prod"}) {
            boolean dev = schema.equals("dev");
            StandIn.execute(database,
                    "CREATE SCHEMA IF NOT EXISTS " + schema,
                    "CREATE TABLE " + schema + ".delta_only (id INT) TBLPROPERTIES ('delta.appendOnly' = '" + dev + "', 'team' = 'core')",
                    "CREATE TABLE " + schema + ".mapping (id INT) TBLPROPERTIES ('delta.columnMapping.mode' = '" + (dev ? "name" : "none") + "')",
                    "CREATE TABLE " + schema + ".team (id INT) COMMENT '" + schema + "' TBLPROPERTIES ('delta.appendOnly' = '" + dev + "', 'team' = '" + schema + "')",
                    "CREATE VIEW " + schema + ".report TBLPROPERTIES ('delta.feature.x' = '" + dev + "', 'pipelines.id' = '" + schema + "') AS SELECT 1 AS one");
        }
        reference = snapshot("dev");
        comparison = snapshot("prod");
    }

    private static DatabaseSnapshot snapshot(String schema) throws Exception {
        // Snapshots only schemas, tables and views, which is all the comparators need.
        return SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema("diffs", schema), database,
                new SnapshotControl(database, liquibase.structure.core.Schema.class, Table.class, View.class));
    }

    /** The names of the differences the comparator leaves, after Liquibase's own comparators. */
    private static Set<String> differences(DatabaseObjectComparator comparator, String name, Map<String, Object> settings) throws Exception {
        // The comparator's type decides whether a view or a table is fetched, and TableComparator
        // is added to the chain only for tables.
        boolean view = comparator instanceof ViewComparatorDatabricks;
        DatabaseObject ref = view ? reference.get(new View("diffs", "dev", name)) : reference.get(new Table("diffs", "dev", name));
        DatabaseObject cmp = view ? comparison.get(new View("diffs", "prod", name)) : comparison.get(new Table("diffs", "prod", name));
        DatabaseObjectComparatorChain chain = new DatabaseObjectComparatorChain(view
                ? List.of(comparator, new DefaultDatabaseObjectComparator())
                : List.of(comparator, new TableComparator(), new DefaultDatabaseObjectComparator()), SCHEMAS);
        // Settings apply only while the differences are found; field names are collected into a
        // sorted set.
        return Scope.child(settings, () -> chain.findDifferences(ref, cmp, database, new CompareControl(SCHEMAS, (String) null), new HashSet<>())
                .getDifferences().stream().map(Difference::getField).collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    void managedDeltaPropertiesMakeNoDifferenceByDefault() throws Exception {
        TableComparatorDatabricks tables = new TableComparatorDatabricks();
        // By default delta.appendOnly alone makes no difference, while delta.columnMapping.mode on
        // mapping and the team property on team still do.
        assertEquals(Set.of(), differences(tables, "delta_only", Map.of()));
        assertEquals(Set.of("tblProperties"), differences(tables, "mapping", Map.of()));
        assertEquals(Set.of("remarks", "tblProperties"), differences(tables, "team", Map.of()));
        assertEquals(Set.of("tblProperties"), differences(new ViewComparatorDatabricks(), "report", Map.of()));
    }

    @Test
    void configuredPrefixesAndIgnoreAllDecideWhatIsCompared() throws Exception {
        TableComparatorDatabricks tables = new TableComparatorDatabricks();
        String patterns = "liquibase.databricks.diff.tblproperties.excludePatterns";
        // With "delta." as the pattern, the columnMapping difference is hidden.
        assertEquals(Set.of(), differences(tables, "mapping", Map.of(patterns, "delta.")));
        // With only "pipelines." configured, delta.appendOnly is compared again, so the configured
        // patterns take the place of the default exclusion.
        assertEquals(Set.of("tblProperties"), differences(tables, "delta_only", Map.of(patterns, "pipelines.")));
        // A comma-separated list with a space after the comma is accepted, and both prefixes are
        // excluded.
        assertEquals(Set.of(), differences(new ViewComparatorDatabricks(), "report", Map.of(patterns, "delta., pipelines.")));
        // ignoreAll removes tblProperties from the differences, while the comment difference still
        // shows as remarks.
        assertEquals(Set.of("remarks"), differences(tables, "team", Map.of("liquibase.databricks.diff.tblproperties.ignoreAll", true)));
    }
}
