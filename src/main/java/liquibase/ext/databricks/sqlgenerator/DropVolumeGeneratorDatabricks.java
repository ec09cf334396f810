/*
 * Turns a drop-volume statement into a single DROP VOLUME statement on Databricks, adding IF
 * EXISTS when the statement asks for it. Validation checks only that a volume name is present.
 */
package liquibase.ext.databricks.sqlgenerator;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.statement.DropVolumeStatementDatabricks;
import liquibase.ext.databricks.structure.Volume;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropVolumeGeneratorDatabricks extends AbstractSqlGenerator<DropVolumeStatementDatabricks> {

    @Override
    public boolean supports(DropVolumeStatementDatabricks statement, Database database) {
        return database instanceof DatabricksDatabase;
    }

    @Override
    public ValidationErrors validate(DropVolumeStatementDatabricks statement, Database database, SqlGeneratorChain<DropVolumeStatementDatabricks> chain) {
        ValidationErrors errors = new ValidationErrors();
        // Only the volume name is required; the catalog and schema may be absent.
        errors.checkRequiredField("volumeName", statement.getVolumeName());
        return errors;
    }

    @Override
    public Sql[] generateSql(DropVolumeStatementDatabricks statement, Database database, SqlGeneratorChain<DropVolumeStatementDatabricks> chain) {
        // Example: with ifExists and volume v, the SQL is DROP VOLUME IF EXISTS followed by the
        // escaped name. Without ifExists, the clause is left out.
        String sql = "DROP VOLUME " + (statement.isIfExists() ? "IF EXISTS " : "")
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getVolumeName(), Volume.class);
        return new Sql[]{new UnparsedSql(sql)};
    }
}
