/*
 * Runs the volume changes from the XML and YAML changelogs against a live connection and checks
 * their effect in the volume and tag information_schema views. It also writes the XML changes back
 * out with the serializer and parses the result again. Changes execute one by one through the jdbc
 * executor, so later changes depend on earlier ones; for example, everything after the rename
 * refers to landing.
 */
package liquibase.ext.databricks.change.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.StandIn;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeEndToEndTest {

    /**
     * Only the first changeset is read, and the list keeps changelog order, so the tests pick
     * changes by position.
     */
    private static List<Change> changes(String file, ResourceAccessor resources) throws Exception {
        return ChangeLogParserFactory.getInstance().getParser(file, resources)
                .parse(file, new ChangeLogParameters(), resources).getChangeSets().get(0).getChanges();
    }

    /**
     * Lists the volumes of schema sales in the connection's default catalog, sorted by name; the
     * assertions read the upper-case column keys.
     */
    private static List<Map<String, ?>> volumes(Database database) throws Exception {
        return StandIn.query(database, "SELECT volume_name, volume_owner, comment FROM system.information_schema.volumes"
                + " WHERE volume_catalog = ? AND volume_schema = ? ORDER BY volume_name", database.getDefaultCatalogName(), "sales");
    }

    /**
     * Filters on schema sales only and sorts by tag name, so env comes before team.
     */
    private static List<Map<String, ?>> tags(Database database) throws Exception {
        return StandIn.query(database, "SELECT volume_name, tag_name, tag_value FROM information_schema.volume_tags"
                + " WHERE schema_name = ? ORDER BY tag_name", "sales");
    }

    @Test
    void xmlChangesCreateAlterAndDropVolumesOnTheWarehouse() throws Exception {
        Database database = StandIn.open("main", "sales");
        List<Change> changes = changes("volume-changelog.xml", new ClassLoaderResourceAccessor());

        // The stored comment has a single quote, Raw 'landing' files, even though the SQL doubled
        // it; the owner comes back as token.
        StandIn.executor(database).execute(changes.get(0));
        assertEquals(List.of(Map.of("VOLUME_NAME", "raw_files", "VOLUME_OWNER", "token", "COMMENT", "Raw 'landing' files")), volumes(database));
        // Running the create a second time must not fail, because it renders IF NOT EXISTS.
        StandIn.executor(database).execute(changes.get(0));
        // Drops old_files, which was never created; IF EXISTS keeps this from failing.
        StandIn.executor(database).execute(changes.get(1));

        StandIn.executor(database).execute(changes.get(2));
        assertEquals("landing", volumes(database).get(0).get("VOLUME_NAME"));
        StandIn.executor(database).execute(changes.get(3));
        assertEquals("data_team", volumes(database).get(0).get("VOLUME_OWNER"));
        StandIn.executor(database).execute(changes.get(4));
        assertEquals(List.of(Map.of("VOLUME_NAME", "landing", "TAG_NAME", "env", "TAG_VALUE", "prod"),
                Map.of("VOLUME_NAME", "landing", "TAG_NAME", "team", "TAG_VALUE", "data")), tags(database));
        // Unsetting env leaves only the team tag.
        StandIn.executor(database).execute(changes.get(5));
        assertEquals(List.of(Map.of("VOLUME_NAME", "landing", "TAG_NAME", "team", "TAG_VALUE", "data")), tags(database));
        StandIn.executor(database).execute(changes.get(6));
        assertEquals("Landing zone", volumes(database).get(0).get("COMMENT"));
        // The comment set with IS NULL reads back as null.
        StandIn.executor(database).execute(changes.get(7));
        assertEquals(null, volumes(database).get(0).get("COMMENT"));

        // Only the name is set, yet main.sales.landing is removed, so the catalog and schema are
        // taken from the connection's defaults.
        DropVolumeDatabricks drop = new DropVolumeDatabricks();
        drop.setVolumeName("landing");
        StandIn.executor(database).execute(drop);
        assertEquals(List.of(), volumes(database));
        // Without ifExists, dropping the missing volume again throws; after the flag is set, the
        // same change runs without error.
        assertThrows(DatabaseException.class, () -> StandIn.executor(database).execute(drop));
        drop.setIfExists(true);
        StandIn.executor(database).execute(drop);
    }

    @Test
    void yamlCreateVolumeRunsAndRollsBack() throws Exception {
        // A catalog of its own keeps the XML test's volumes out of volumes(), which filters on the
        // default catalog.
        Database database = StandIn.open("volumes_yaml", "sales");
        List<Change> changes = changes("volume-changelog.yaml", new ClassLoaderResourceAccessor());
        for (Change change : changes) {
            StandIn.executor(database).execute(change);
        }
        assertEquals(List.of(Map.of("VOLUME_NAME", "exports", "VOLUME_OWNER", "token", "COMMENT", "Nightly exports")), volumes(database));
        assertEquals(List.of(Map.of("VOLUME_NAME", "exports", "TAG_NAME", "env", "TAG_VALUE", "test")), tags(database));

        // The first rollback statement of the create runs with an empty SQL visitor list and
        // removes the volume.
        StandIn.executor(database).execute(changes.get(0).generateRollbackStatements(database)[0], List.of());
        assertEquals(List.of(), volumes(database));
    }

    @Test
    void xmlSerializerWritesTheNamespaceAndItParsesBack(@TempDir Path dir) throws Exception {
        XMLChangeLogSerializer serializer = new XMLChangeLogSerializer();
        List<Change> original = changes("volume-changelog.xml", new ClassLoaderResourceAccessor());
        // The changeset's file path matches the file name written below, which is then parsed
        // back.
        ChangeSet changeSet = new ChangeSet("1", "dev", false, false, "written.xml", null, null, null);
        original.forEach(changeSet::addChange);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.write(List.of(changeSet), out);
        // The bytes are saved in the temporary directory so that DirectoryResourceAccessor can
        // parse them as written.xml.
        Files.write(dir.resolve("written.xml"), out.toByteArray());

        String written = out.toString();
        // The serializer must declare the pro-databricks namespace and write the rename change
        // with that prefix.
        assertEquals(true, written.contains("xmlns:pro-databricks=\"http://www.liquibase.org/xml/ns/pro-databricks\""), written);
        assertEquals(true, written.contains("<pro-databricks:renameVolume newName=\"landing\"/>"), written);
        List<String> reparsed = new ArrayList<>();
        // Compares each change's serialized XML rather than the Change objects, so two changes
        // with the same fields count as equal.
        for (Change change : changes("written.xml", new DirectoryResourceAccessor(dir))) {
            reparsed.add(serializer.serialize(change, true));
        }
        List<String> expected = new ArrayList<>();
        for (Change change : original) {
            expected.add(serializer.serialize(change, true));
        }
        assertEquals(expected, reparsed);
    }
}
