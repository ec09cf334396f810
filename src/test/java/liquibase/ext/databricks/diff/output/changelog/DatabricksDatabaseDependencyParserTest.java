/*
 * Checks that the Databricks dependency parser reads view definitions and function bodies from the
 * reference and comparison snapshots held in the Liquibase scope, and adds a graph edge for each
 * object they use, so that ordering puts the used object first. A graph subclass records every
 * edge as "first -> after" text before passing it on. A consumer collects the order that
 * computeDependencies produces. A second test checks the rank given to each object type and that
 * the service locator finds the parser.
 */
package liquibase.ext.databricks.diff.output.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datical.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.diff.output.changelog.DatabaseDependencyParser;
import liquibase.ext.databricks.StandIn;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;

import org.junit.jupiter.api.Test;

class DatabricksDatabaseDependencyParserTest {

    /**
     * Every view and function lives in this schema, which is why each expected edge names both
     * ends as sales.<name>.
     */
    private static final Schema SALES = new Schema("main", "sales");

    private static View view(String name, String definition) {
        View view = new View();
        view.setName(name);
        view.setSchema(SALES);
        view.setDefinition(definition);
        return view;
    }

    private static Function function(String name, String body) {
        return new Function().setName(name).setSchema(SALES).setBody(body);
    }

    @Test
    void viewsAndFunctionsComeAfterWhatTheyReference() throws Exception {
        Database database = StandIn.open("main", "sales");
        DatabaseSnapshot reference = new EmptyDatabaseSnapshot(database);
        DatabaseSnapshot comparison = new EmptyDatabaseSnapshot(database);
        // Objects are added straight into the collection each snapshot holds, so the parser finds
        // them when it reads the snapshots. Views and functions are split between reference and
        // comparison so that edges must be found across the two, as with cat_orders in comparison
        // pointing at top_orders in reference.
        DatabaseObjectCollection referenced = (DatabaseObjectCollection) reference.getSerializableFieldValue("objects");
        DatabaseObjectCollection compared = (DatabaseObjectCollection) comparison.getSerializableFieldValue("objects");
        referenced.add(view("base_orders", "SELECT * FROM orders"));
        referenced.add(view("big_orders", "SELECT * FROM base_orders WHERE total > 100"));
        // The schema-qualified name here and the catalog.schema.alias form in cat_orders are
        // expected to give the same sales.<name> edges as a bare name. The subquery in sub_orders
        // still yields its edge to base_orders.
        referenced.add(view("top_orders", "SELECT * FROM sales.big_orders ORDER BY total DESC LIMIT 10"));
        compared.add(view("cat_orders", "SELECT o.id FROM main.sales.top_orders o"));
        compared.add(view("sub_orders", "SELECT id FROM (SELECT id FROM base_orders) s"));
        // A view that reads itself gives no edge, since none appears in the expected set.
        compared.add(view("self_ref", "SELECT * FROM self_ref"));
        // Of the names used here only get_total yields an edge. The expected set has none for
        // coalesce, although a function of that name is added below, none for upper, and none for
        // the orders table, which is in neither snapshot.
        compared.add(view("fn_view", "SELECT id, get_total(id) AS total, coalesce(name, 'none'), upper(name) FROM orders"));
        // Function bodies are scanned too: get_total calling tax gives tax -> get_total, and
        // count_big reading big_orders gives an edge from a view to a function.
        referenced.add(function("get_total", "CREATE FUNCTION get_total(id INT) RETURNS DOUBLE RETURN tax(id) * 2"));
        referenced.add(function("tax", "CREATE FUNCTION tax(id INT) RETURNS DOUBLE RETURN 0.2"));
        referenced.add(function("coalesce", "CREATE FUNCTION coalesce() RETURNS INT RETURN 1"));
        compared.add(function("count_big", "CREATE FUNCTION count_big() RETURNS BIGINT RETURN SELECT count(*) FROM big_orders"));

        Set<String> edges = new TreeSet<>();
        List<String> order = new ArrayList<>();
        // The subclass records each edge as text in a sorted set, so the assertion does not depend
        // on the order edges arrive in. It then passes the edge to the real graph so
        // computeDependencies can still order the nodes, handing each node to order::add.
        DependencyUtil.DependencyGraph<String> graph = new DependencyUtil.DependencyGraph<>(order::add) {
            @Override
            public void add(String evalFirstValue, String evalAfterValue) {
                edges.add(evalFirstValue + " -> " + evalAfterValue);
                super.add(evalFirstValue, evalAfterValue);
            }
        };
        DatabricksDatabaseDependencyParser parser = new DatabricksDatabaseDependencyParser();
        // The parser takes both snapshots from the current scope under these two keys, so its
        // calls must run inside this child scope.
        Scope.child(Map.of("referenceSnapshot", reference, "comparisonSnapshot", comparison), () -> {
            parser.addViewDependencies(graph, List.of("sales"));
            // The schema is given in upper case here and in lower case above; the expected edges
            // use sales either way.
            parser.addStoredProcedureDependencies(graph, List.of("SALES"));
        });

        assertEquals(new TreeSet<>(List.of(
                "sales.base_orders -> sales.big_orders",
                "sales.big_orders -> sales.top_orders",
                "sales.top_orders -> sales.cat_orders",
                "sales.base_orders -> sales.sub_orders",
                "sales.get_total -> sales.fn_view",
                "sales.tax -> sales.get_total",
                "sales.big_orders -> sales.count_big")), edges);
        // computeDependencies emits the nodes to the consumer. Each index check asserts that a
        // used object comes before the object that uses it, and the order is printed if the check
        // fails.
        graph.computeDependencies();
        assertTrue(order.indexOf("sales.tax") < order.indexOf("sales.get_total")
                && order.indexOf("sales.get_total") < order.indexOf("sales.fn_view")
                && order.indexOf("sales.top_orders") < order.indexOf("sales.cat_orders"), order.toString());
    }

    @Test
    void typeRanksPutTablesFirstAndTheParserIsRegistered() {
        DatabricksDatabaseDependencyParser parser = new DatabricksDatabaseDependencyParser();
        // Expected ranks: table 30, foreign key 50, view and function 75. Views and functions
        // therefore share one rank, above foreign keys, which rank above tables.
        assertEquals(List.of(30, 75, 75, 50), List.of(parser.getTypeRank(new Table()), parser.getTypeRank(new View()),
                parser.getTypeRank(new Function()), parser.getTypeRank(new ForeignKey())));
        // The parser must be among the instances the service locator returns for
        // DatabaseDependencyParser.
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(DatabaseDependencyParser.class).stream()
                .anyMatch(DatabricksDatabaseDependencyParser.class::isInstance));
    }
}
