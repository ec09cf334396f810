/*
 * Maps the unsetTags child of an alterVolume change to and from a changelog element in the
 * Databricks pro namespace, keeping the keys as one string.
 */
package liquibase.ext.databricks.change.mapping.volume;

import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The unsetTags element of alterVolume: the tag keys to remove, comma separated.
 */
@Getter
@Setter
public class UnsetTags extends AbstractLiquibaseSerializable {

    /**
     * Every tag key to remove, held as one comma-separated text rather than as a list.
     */
    private String tags;

    @Override
    public String getSerializedObjectName() {
        return "unsetTags";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
