/*
 * Checks that the service reads a table's check constraints as name and body pairs, whether they
 * were declared in CREATE TABLE or added later with ALTER TABLE. It also checks that one can be
 * found by name and table, and that a missing constraint, table reference or table gives null or
 * an empty list.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.datical.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.ext.databricks.StandIn;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;

class DatabricksCheckConstraintServiceTest {

    @Test
    void checkConstraintsComeFromTheDeltaConstraintProperties() throws Exception {
        Database database = StandIn.open("checks", "store");
        // The table property 'team' is not a constraint, so the list must hold exactly the two
        // constraints, the declared one first.
        StandIn.execute(database,
                "CREATE TABLE priced (price INT, qty INT, CONSTRAINT positive_price CHECK (price > 0)) TBLPROPERTIES ('team' = 'store')",
                "ALTER TABLE priced ADD CONSTRAINT qty_check CHECK (qty >= 0)");
        DatabricksCheckConstraintService service = new DatabricksCheckConstraintService();
        Table priced = new Table("checks", "store", "priced");

        assertEquals(List.of("positive_price=price > 0", "qty_check=qty >= 0"), service.getCheckConstraintsForTable(priced, database)
                .stream().map(c -> c.getName() + "=" + c.getBody()).collect(Collectors.toList()));
        // Looking one up needs both its name and its table: an unknown name, or a constraint
        // without a table, gives null.
        assertEquals("qty >= 0", service.snapshotCheckConstraint(new CheckConstraint().setName("qty_check").setTable(priced), database).getBody());
        assertNull(service.snapshotCheckConstraint(new CheckConstraint().setName("other").setTable(priced), database));
        assertNull(service.snapshotCheckConstraint(new CheckConstraint().setName("qty_check"), database));
        // A table that does not exist gives an empty list, not an error.
        assertEquals(List.of(), service.getCheckConstraintsForTable(new Table("checks", "store", "missing"), database));
    }
}
