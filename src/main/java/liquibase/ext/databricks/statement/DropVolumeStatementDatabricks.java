/*
 * Immutable statement naming a volume by catalog, schema and name, with an IF EXISTS flag; Lombok
 * generates the all-field constructor and getters.
 */
package liquibase.ext.databricks.statement;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropVolumeStatementDatabricks extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String volumeName;
    private final boolean ifExists;
}
