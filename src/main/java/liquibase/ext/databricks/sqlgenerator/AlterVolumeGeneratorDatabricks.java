/*
 * Turns an alter-volume statement into exactly one SQL statement for Databricks. Validation checks
 * only volumeName. The first non-null field in the order rename, owner, set tags, unset tags
 * decides the SQL, and when none of them is set the comment branch runs.
 */
package liquibase.ext.databricks.sqlgenerator;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.statement.AlterVolumeStatementDatabricks;
import liquibase.ext.databricks.structure.Volume;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * One statement for the one alteration that is set: rename, owner, tags, or the comment (which
 * Databricks changes through COMMENT ON VOLUME).
 */
public class AlterVolumeGeneratorDatabricks extends AbstractSqlGenerator<AlterVolumeStatementDatabricks> {

    @Override
    public boolean supports(AlterVolumeStatementDatabricks statement, Database database) {
        return database instanceof DatabricksDatabase;
    }

    @Override
    public ValidationErrors validate(AlterVolumeStatementDatabricks statement, Database database, SqlGeneratorChain<AlterVolumeStatementDatabricks> chain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("volumeName", statement.getVolumeName());
        return errors;
    }

    @Override
    public Sql[] generateSql(AlterVolumeStatementDatabricks statement, Database database, SqlGeneratorChain<AlterVolumeStatementDatabricks> chain) {
        // The volume is qualified by its catalog and schema, while the new name in a rename is
        // escaped on its own.
        String volume = database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getVolumeName(), Volume.class);
        String sql;
        // When several fields are set, only the first one in this order is applied.
        if (statement.getNewVolumeName() != null) {
            sql = "ALTER VOLUME " + volume + " RENAME TO " + database.escapeObjectName(statement.getNewVolumeName(), Volume.class);
        } else if (statement.getNewOwner() != null) {
            sql = "ALTER VOLUME " + volume + " SET OWNER TO " + database.escapeObjectName(statement.getNewOwner(), Volume.class);
        } else if (statement.getSetTags() != null) {
            // The tag text is placed between the parentheses as given, for example SET TAGS
            // ('env'='dev').
            sql = "ALTER VOLUME " + volume + " SET TAGS (" + statement.getSetTags() + ")";
        } else if (statement.getUnsetTags() != null) {
            sql = "ALTER VOLUME " + volume + " UNSET TAGS (" + statement.getUnsetTags() + ")";
        } else if (Boolean.TRUE.equals(statement.getUnsetComment()) || statement.getNewComment() == null) {
            sql = "COMMENT ON VOLUME " + volume + " IS NULL";
        } else {
            // The comment is escaped by the database before it is wrapped in single quotes.
            sql = "COMMENT ON VOLUME " + volume + " IS '" + database.escapeStringForDatabase(statement.getNewComment()) + "'";
        }
        return new Sql[]{new UnparsedSql(sql)};
    }
}
