// Stand-in for the commercial edition's CHECK constraint object: a named condition on a table.
package com.datical.liquibase.ext.storedlogic.checkconstraint;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Keeps the name, body, table and disabled flag in the inherited attribute map; the table is the
 * only container and supplies the schema, which is null when no table is set.
 */
public class CheckConstraint extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        return new DatabaseObject[]{getTable()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CheckConstraint setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getTable() == null ? null : getTable().getSchema();
    }

    public String getBody() {
        return getAttribute("body", String.class);
    }

    public CheckConstraint setBody(String body) {
        setAttribute("body", body);
        return this;
    }

    public Table getTable() {
        return getAttribute("table", Table.class);
    }

    public CheckConstraint setTable(Table table) {
        setAttribute("table", table);
        return this;
    }

    public Boolean getDisabled() {
        return getAttribute("disabled", Boolean.class);
    }

    public CheckConstraint setDisabled(Boolean disabled) {
        setAttribute("disabled", disabled);
        return this;
    }
}
