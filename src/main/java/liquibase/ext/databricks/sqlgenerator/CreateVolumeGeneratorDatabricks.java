/*
 * Turns a create-volume statement into a single CREATE VOLUME statement on Databricks, optionally
 * with IF NOT EXISTS and a comment. Validation checks only that a volume name is present.
 */
package liquibase.ext.databricks.sqlgenerator;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.statement.CreateVolumeStatementDatabricks;
import liquibase.ext.databricks.structure.Volume;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class CreateVolumeGeneratorDatabricks extends AbstractSqlGenerator<CreateVolumeStatementDatabricks> {

    @Override
    public boolean supports(CreateVolumeStatementDatabricks statement, Database database) {
        return database instanceof DatabricksDatabase;
    }

    @Override
    public ValidationErrors validate(CreateVolumeStatementDatabricks statement, Database database, SqlGeneratorChain<CreateVolumeStatementDatabricks> chain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("volumeName", statement.getVolumeName());
        return errors;
    }

    @Override
    public Sql[] generateSql(CreateVolumeStatementDatabricks statement, Database database, SqlGeneratorChain<CreateVolumeStatementDatabricks> chain) {
        StringBuilder sql = new StringBuilder("CREATE VOLUME ");
        // Example: with ifNotExists, volume v and comment x, the SQL is CREATE VOLUME IF NOT
        // EXISTS, then the escaped name, then COMMENT 'x'.
        if (statement.isIfNotExists()) {
            sql.append("IF NOT EXISTS ");
        }
        // The volume name is escaped together with the statement's catalog and schema.
        sql.append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getVolumeName(), Volume.class));
        // A null comment writes no COMMENT clause, but an empty string still writes COMMENT ''.
        if (statement.getComment() != null) {
            // Quotes inside the comment are escaped before it is wrapped in single quotes.
            sql.append(" COMMENT '").append(database.escapeStringForDatabase(statement.getComment())).append("'");
        }
        return new Sql[]{new UnparsedSql(sql.toString())};
    }
}
