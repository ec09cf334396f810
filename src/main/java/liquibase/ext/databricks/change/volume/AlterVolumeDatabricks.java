/*
 * Defines the alterVolume change, which is offered only for Databricks databases and turns exactly
 * one requested volume alteration into a single AlterVolumeStatementDatabricks. validate first
 * returns any license errors on their own, then counts how many of the five alteration holders are
 * set and rejects zero or more than one. generateStatements unpacks each holder into a nullable
 * value and passes them all to one statement, relying on validation having already limited them to
 * one. The confirmation message names the volume using the current scope's database.
 */
package liquibase.ext.databricks.change.volume;

import com.datical.liquibase.ext.license.LicenseValidationChange;

import java.util.Objects;

import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.ext.databricks.change.mapping.volume.ChangeComment;
import liquibase.ext.databricks.change.mapping.volume.ChangeOwner;
import liquibase.ext.databricks.change.mapping.volume.RenameVolume;
import liquibase.ext.databricks.change.mapping.volume.SetTags;
import liquibase.ext.databricks.change.mapping.volume.UnsetTags;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.ext.databricks.statement.AlterVolumeStatementDatabricks;
import liquibase.ext.databricks.structure.Volume;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Change for altering volumes in Databricks.
 */
@Getter
@Setter
@DatabaseChange(name = "alterVolume", description = "Alter volume object", priority = 5)
public class AlterVolumeDatabricks extends AbstractChange {

    /**
     * Catalog, schema and volume name identify the target volume; only the volume name is ever
     * expected to be non-blank by the statement generator.
     */
    private String catalogName;
    private String schemaName;
    private String volumeName;
    /**
     * Each of these five holders stands for one kind of alteration; after validation exactly one
     * of them is non-null.
     */
    private RenameVolume renameVolume;
    private ChangeOwner changeOwner;
    private SetTags setTags;
    private UnsetTags unsetTags;
    private ChangeComment changeComment;

    @Override
    public boolean supports(Database database) {
        return database instanceof DatabricksDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        if (database instanceof DatabricksDatabase) {
            // The license check runs only when the target is Databricks, and its errors are
            // returned alone, so the alteration count is not checked until the license passes.
            ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
            if (errors.hasErrors()) {
                return errors;
            }
        }
        ValidationErrors validationErrors = new ValidationErrors();

        // exactly one kind of alteration is allowed per change, since Databricks accepts only one per statement
        int count = 0;
        count += Objects.nonNull(renameVolume) ? 1 : 0;
        count += Objects.nonNull(changeOwner) ? 1 : 0;
        count += Objects.nonNull(setTags) ? 1 : 0;
        count += Objects.nonNull(unsetTags) ? 1 : 0;
        count += Objects.nonNull(changeComment) ? 1 : 0;

        // No holder set leaves count at 0, which would produce a statement with nothing to alter.
        if (count == 0) {
            validationErrors.addError("Nothing is set to change. Please verify syntax");
        }

        // For example, setting both renameVolume and setTags gives count 2, so this error is
        // reported and the change must be split.
        if (count > 1) {
            validationErrors.addError("Databricks doesn't support renaming volume, changing owner, changing comment or setting and unsetting tags in one statement. Split them into separate changes");
        }

        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        // The database comes from the current scope rather than a parameter, so this only works
        // while a scope with a database is active.
        return "Volume " + Scope.getCurrentScope()
                .getDatabase()
                .escapeObjectName(getCatalogName(), getSchemaName(), getVolumeName(), Volume.class)
                + " successfully altered.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Each value is null when its holder is absent, so the statement receives nulls for every
        // alteration except the one that was set.
        String setTags = Objects.isNull(this.setTags) ? null : this.setTags.getTags();
        String unsetTags = Objects.isNull(this.unsetTags) ? null : this.unsetTags.getTags();
        String newVolumeName = Objects.isNull(this.renameVolume) ? null : this.renameVolume.getNewName();
        String newOwner = Objects.isNull(this.changeOwner) ? null : this.changeOwner.getPrincipal();
        String newComment = Objects.isNull(this.changeComment) ? null : this.changeComment.getComment();
        // Both newComment and unsetComment are read from the same changeComment holder, so a
        // comment change can carry either a new text or an unset flag.
        Boolean unsetComment = Objects.isNull(this.changeComment) ? null : this.changeComment.getUnsetComment();

        return new SqlStatement[]{
                new AlterVolumeStatementDatabricks(catalogName, schemaName, volumeName, newVolumeName, newOwner,
                        setTags, unsetTags, newComment, unsetComment)
        };
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Ties the change's XML/YAML serialization to the Databricks pro namespace.
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
