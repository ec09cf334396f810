package liquibase.ext.databricks.change.mapping.volume;

import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The changeComment element of alterVolume: a new comment, or unsetComment to remove it.
 */
@Getter
@Setter
public class ChangeComment extends AbstractLiquibaseSerializable {

    private String comment;
    private Boolean unsetComment;

    @Override
    public String getSerializedObjectName() {
        return "changeComment";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
