/*
 * Defines the dropVolume change for Databricks, which is also used as the rollback of
 * createVolume. validate returns any license errors alone, otherwise runs the base checks and
 * requires a volume name. generateStatements emits one DropVolumeStatementDatabricks with the
 * names and an if-exists flag.
 */
package liquibase.ext.databricks.change.volume;

import com.datical.liquibase.ext.license.LicenseValidationChange;

import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.ext.databricks.statement.DropVolumeStatementDatabricks;
import liquibase.ext.databricks.structure.Volume;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Change for dropping volumes in Databricks.
 */
@Getter
@Setter
@DatabaseChange(name = "dropVolume", description = "Drop volume object", priority = 5)
public class DropVolumeDatabricks extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String volumeName;
    /**
     * Nullable so it can be omitted from a changelog; null means the drop is unconditional.
     */
    private Boolean ifExists;

    @Override
    public boolean supports(Database database) {
        return database instanceof DatabricksDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        if (database instanceof DatabricksDatabase) {
            // On Databricks, license errors are returned without the required-field check.
            ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
            if (errors.hasErrors()) {
                return errors;
            }
        }
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.addAll(super.validate(database));
        // Only volumeName is required; catalog and schema may be left unset.
        validationErrors.checkRequiredField("volumeName", volumeName);
        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        // Reads the database from the current scope, so a scope with a database must be active
        // when this message is built.
        return "Volume " + Scope.getCurrentScope()
                .getDatabase()
                .escapeObjectName(getCatalogName(), getSchemaName(), getVolumeName(), Volume.class)
                + " successfully dropped.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Null and FALSE both give false and only TRUE gives true; a rollback built by
        // CreateVolumeDatabricks therefore always drops without IF EXISTS.
        boolean exists = getIfExists() != null && getIfExists();
        return new SqlStatement[]{
                new DropVolumeStatementDatabricks(getCatalogName(), getSchemaName(), getVolumeName(), exists)
        };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
