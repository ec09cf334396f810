/*
 * Builds one schema of functions once for all tests and snapshots it with only schema and function
 * types. Two generators are then checked against it. The base generator rebuilds each function's
 * CREATE statement one lookup at a time and lists names through addTo. The Pro generator fills all
 * bodies in one bulk pass and leaves table functions and functions without a definition with no
 * body.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datical.liquibase.ext.storedlogic.function.Function;

import java.util.Map;
import java.util.TreeMap;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.ext.databricks.StandIn;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Schema;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FunctionSnapshotGeneratorDatabricksTest {

    /**
     * These are shared by both tests and set once in functions(), so the tests read the same
     * snapshot and must not change its functions.
     */
    private static Database database;
    private static DatabaseSnapshot snapshot;
    private static Schema schema;

    /**
     * The expected bodies must match these strings exactly. The doubled quotes in both comments,
     * the parameter default, the Python body between $$ markers and the interval expression all
     * have to come back as written.
     */
    private static final String AREA = "CREATE FUNCTION area(x DOUBLE, y DOUBLE DEFAULT 1 COMMENT 'the rectangle''s height') RETURNS DOUBLE"
            + " COMMENT 'it''s the area' RETURN x * y";
    private static final String DUE = "CREATE FUNCTION due(d DATE) RETURNS DATE RETURN d + INTERVAL 1 DAY";
    private static final String GREET = "CREATE FUNCTION greet(name STRING) RETURNS STRING LANGUAGE PYTHON AS $$ return 'hi ' + name $$";

    @BeforeAll
    static void functions() throws Exception {
        database = StandIn.open("functions", "math");
        // numbers returns a table, which the bulk test expects to be treated apart from the scalar
        // functions.
        StandIn.execute(database, AREA, GREET, DUE, "CREATE FUNCTION hidden() RETURNS INT LANGUAGE PYTHON AS $$ return 1 $$",
                // the catalog shows no definition for this one
                "UPDATE dbx_meta.routines SET routine_definition = NULL WHERE routine_name = 'hidden'",
                "CREATE FUNCTION numbers(num_rows INT) RETURNS TABLE(id BIGINT, doubled BIGINT) RETURN SELECT id, id * 2 FROM range(num_rows)");
        snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("functions", "math"), database, new SnapshotControl(database, Schema.class, Function.class));
        schema = snapshot.get(new Schema("functions", "math"));
    }

    /**
     * Maps each function name to its body in name order. A function without a body keeps its key
     * with a null value, which containsKey can still see.
     */
    private static Map<String, String> bodies(Schema schema) {
        Map<String, String> bodies = new TreeMap<>();
        schema.getDatabaseObjects(Function.class).forEach(f -> bodies.put(f.getName(), f.getBody()));
        return bodies;
    }

    @Test
    void describeFunctionExtendedBecomesTheCreateStatement() throws Exception {
        FunctionSnapshotGeneratorDatabricks generator = new FunctionSnapshotGeneratorDatabricks();
        // Each lookup starts from a Function holding only a name and a schema; the generator
        // supplies the body from the database.
        assertEquals(AREA, generator.performSnapshotAndBuildStoredObject(database, new Function().setName("area").setSchema(schema)).getBody());
        assertEquals(GREET, generator.performSnapshotAndBuildStoredObject(database, new Function().setName("greet").setSchema(schema)).getBody());
        assertEquals(DUE, generator.performSnapshotAndBuildStoredObject(database, new Function().setName("due").setSchema(schema)).getBody());
        // Queried on its own, the table function does get its full statement, unlike in the bulk
        // pass.
        assertEquals("CREATE FUNCTION numbers(num_rows INT) RETURNS TABLE(id BIGINT, doubled BIGINT)"
                        + " RETURN SELECT id, id * 2 FROM range(num_rows)",
                generator.performSnapshotAndBuildStoredObject(database, new Function().setName("numbers").setSchema(schema)).getBody());

        Schema listed = new Schema("functions", "math");
        // addTo on a fresh schema lists every function, hidden included. Only the names are
        // compared; the empty strings just build the expected key set.
        generator.addTo(listed, snapshot);
        assertEquals(new TreeMap<>(Map.of("area", "", "due", "", "greet", "", "hidden", "", "numbers", "")).keySet(), bodies(listed).keySet());
    }

    @Test
    void theBulkPassBuildsScalarFunctionsAndLeavesTableFunctionsToTheirOwnQuery() throws Exception {
        Schema listed = new Schema("functions", "math");
        // The Pro generator's addTo fills the bodies for the whole schema in one pass.
        new ProFunctionSnapshotGeneratorDatabricks().addTo(listed, snapshot);

        Map<String, String> bodies = bodies(listed);
        assertEquals(AREA, bodies.get("area"));
        assertEquals(GREET, bodies.get("greet"));
        assertEquals(DUE, bodies.get("due"));
        // The test expects the bulk pass to list numbers but leave its body null.
        assertNull(bodies.get("numbers"));
        // hidden is listed, yet its body is null because the catalog shows no definition for it.
        assertTrue(bodies.containsKey("hidden"));
        assertNull(bodies.get("hidden"));
    }
}
