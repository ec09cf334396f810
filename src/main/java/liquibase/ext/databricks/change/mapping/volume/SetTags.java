/*
 * Maps the setTags child of an alterVolume change to and from a changelog element in the
 * Databricks pro namespace, keeping all tags as one string.
 */
package liquibase.ext.databricks.change.mapping.volume;

import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The setTags element of alterVolume: tags as 'key'='value' pairs, comma separated.
 */
@Getter
@Setter
public class SetTags extends AbstractLiquibaseSerializable {

    /**
     * The whole tag list as one text, for example 'env'='dev','team'='data', rather than separate
     * key and value fields.
     */
    private String tags;

    @Override
    public String getSerializedObjectName() {
        return "setTags";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
