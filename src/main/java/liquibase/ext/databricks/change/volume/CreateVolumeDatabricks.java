/*
 * Defines the createVolume change for Databricks, which returns any license errors alone during
 * validation, otherwise runs the base checks and requires a volume name. generateStatements builds
 * a single CreateVolumeStatementDatabricks from the names, the optional comment and the
 * if-not-exists flag. Its rollback is a DropVolumeDatabricks for the same catalog, schema and
 * volume.
 */
package liquibase.ext.databricks.change.volume;

import com.datical.liquibase.ext.license.LicenseValidationChange;

import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.ext.databricks.statement.CreateVolumeStatementDatabricks;
import liquibase.ext.databricks.structure.Volume;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Change for creating volumes in Databricks.
 */
@Getter
@Setter
@DatabaseChange(name = "createVolume", description = "Create new volume object", priority = 5)
public class CreateVolumeDatabricks extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String volumeName;
    private String comment;
    /**
     * Nullable so it can be omitted from a changelog; generateStatements treats null as false.
     */
    private Boolean ifNotExists;

    @Override
    public boolean supports(Database database) {
        return database instanceof DatabricksDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        if (database instanceof DatabricksDatabase) {
            // On Databricks, a failed license check short-circuits validation, so required-field
            // errors are not reported until the license passes.
            ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
            if (errors.hasErrors()) {
                return errors;
            }
        }
        ValidationErrors validationErrors = new ValidationErrors();
        // Catalog and schema are optional here; only volumeName is required.
        validationErrors.addAll(super.validate(database));
        validationErrors.checkRequiredField("volumeName", volumeName);
        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Volume " + Scope.getCurrentScope()
                .getDatabase()
                .escapeObjectName(getCatalogName(), getSchemaName(), getVolumeName(), Volume.class)
                + " successfully created.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Null and FALSE both give false and only TRUE gives true, which avoids unboxing a null.
        boolean notExists = getIfNotExists() != null && getIfNotExists();
        return new SqlStatement[]{
                new CreateVolumeStatementDatabricks(catalogName, schemaName, volumeName, comment, notExists)
        };
    }

    @Override
    protected Change[] createInverses() {
        // The inverse copies only the names and leaves ifExists null, so the rollback drop runs
        // without IF EXISTS and fails if the volume is already gone.
        DropVolumeDatabricks inverse = new DropVolumeDatabricks();
        inverse.setCatalogName(this.getCatalogName());
        inverse.setSchemaName(this.getSchemaName());
        inverse.setVolumeName(this.getVolumeName());
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
