package liquibase.ext.databricks.change.mapping.volume;

import liquibase.ext.databricks.parser.ProNamespaceDetailsDatabricks;
import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The changeOwner element of alterVolume: the user or group that becomes the owner.
 */
@Getter
@Setter
public class ChangeOwner extends AbstractLiquibaseSerializable {

    private String principal;

    @Override
    public String getSerializedObjectName() {
        return "changeOwner";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return ProNamespaceDetailsDatabricks.DATABRICKS_PRO_NAMESPACE;
    }
}
