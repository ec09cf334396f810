/*
 * Maps the renameVolume child of an alterVolume change to and from a changelog element in the
 * Databricks pro namespace, carrying the single value newName.
 */
package liquibase.ext.databricks.change.mapping.volume;

import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The renameVolume element of alterVolume: the volume's new name.
 */
@Getter
@Setter
public class RenameVolume extends AbstractLiquibaseSerializable {

    private String newName;

    @Override
    public String getSerializedObjectName() {
        // The element name under which this object is written out and looked up in the changelog.
        return "renameVolume";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
