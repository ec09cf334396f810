// Stand-in for the commercial edition's extension point that reads a database's CHECK constraints.
package com.datical.liquibase.ext.storedlogic.checkconstraint;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.plugin.Plugin;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

public interface CheckConstraintService extends Plugin {

    /**
     * The constraints found for a whole schema, and whether that answer is complete (when it is not,
     * the caller reads each table on its own).
     */
    record CheckConstraintSchemaResult(List<CheckConstraint> checkConstraints, boolean complete) {
    }

    int getPriority(Database database);

    List<CheckConstraint> getCheckConstraintsForTable(Table table, Database database) throws DatabaseException;

    CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException;

    CheckConstraint snapshotCheckConstraint(CheckConstraint example, Database database) throws DatabaseException;
}
