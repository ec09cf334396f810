package liquibase.ext.databricks.statement;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One alteration of a volume: the alteration the change sets is non-null, the others are null.
 */
@Getter
@AllArgsConstructor
public class AlterVolumeStatementDatabricks extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String volumeName;
    private final String newVolumeName;
    private final String newOwner;
    private final String setTags;
    private final String unsetTags;
    private final String newComment;
    private final Boolean unsetComment;
}
