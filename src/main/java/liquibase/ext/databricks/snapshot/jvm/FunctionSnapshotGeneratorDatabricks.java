/*
 * Snapshots Databricks functions by running DESCRIBE FUNCTION EXTENDED and rebuilding a CREATE
 * FUNCTION statement from the labelled rows it returns. The schema's function list comes from the
 * system information_schema routines view. The describe output is flattened into strings, and
 * continuation lines (those starting with a space) are merged into the entry before them. Quoted
 * text in Input or Returns entries gets a COMMENT keyword. Each field is then found by its label,
 * and the language, comment and return snippets are built separately before being joined. Priority
 * is only given for a Databricks database with a valid Pro license.
 */
package liquibase.ext.databricks.snapshot.jvm;

import com.datical.liquibase.ext.storedlogic.function.Function;
import com.datical.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@code FunctionSnapshotGenerator} for Databricks that rebuilds function
 * definitions from the output of {@code DESCRIBE FUNCTION EXTENDED}.
 */
public class FunctionSnapshotGeneratorDatabricks extends FunctionSnapshotGenerator {

    /**
     * Labels are matched by substring and then removed from the entry, leaving only the value.
     */
    private static final String FUNCTION_NAME_CONFIG = "Function:";
    private static final String INPUT_PARAMETERS_CONFIG = "Input:";
    private static final String RETURN_TYPE_CONFIG = "Returns:";
    private static final String FUNCTION_TYPE_CONFIG = "Type:";
    private static final String FUNCTION_LANGUAGE_CONFIG= "Language:";
    private static final String FUNCTION_COMMENT_CONFIG = "Comment:";
    private static final String FUNCTION_BODY_CONFIG = "Body:";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            if (!LicenseServiceUtils.isProLicenseValid()) {
                return PRIORITY_NONE;
            }
            return getPriorityFunction(objectType, database);
        }
        return PRIORITY_NONE;
    }

    public int getPriorityFunction(Class<? extends DatabaseObject> objectType, Database database) {
        // Function types get PRIORITY_DEFAULT, and types listed by addsTo get PRIORITY_ADDITIONAL.
        // Anything else, including a non-JDBC database, gets PRIORITY_NONE.
        if (database instanceof AbstractJdbcDatabase) {
            if (Function.class.isAssignableFrom(objectType)) {
                return PRIORITY_DEFAULT;
            } else if (addsTo() != null) {
                for (Class<? extends DatabaseObject> type : addsTo()) {
                    if (type.isAssignableFrom(objectType)) {
                        return PRIORITY_ADDITIONAL;
                    }
                }
            }
        }
        return PRIORITY_NONE;
    }

    @SuppressWarnings("java:S3776")
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String snapshotObjectSql = getSnapshotObjectSql(storedDatabaseLogicExample, database);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(snapshotObjectSql));
        StringBuilder body = new StringBuilder();
        // An empty describe result returns null before any parsing is done.
        if (rs.isEmpty()) {
            return null;
        }

        // Every String value of every row becomes its own list entry, in the order the row maps
        // yield them. Nulls and non-String values are dropped.
        List<String> functionConfigRaw = rs.stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.toList());

        // Sample Dump
        //
        // [Function:, default.test_fun]
        // [Input:, (i INT DEFAULT 0 COMMENT 'i is an optional argument with default value 0')]
        // [Returns:, INT]
        // [Language:, SQL]
        // [Body:,       3 + i]
        // or when TABLE
        // [Function:, default.my_example_table_fun]
        // [Type:, TABLE]
        // [Input:,   ()]
        // [Returns:, x BIGINT, id BIGINT]
        // [Language:, SQL]
        // [Body:,       SELECT id * 10 AS x, CAST(id AS INT) AS id FROM RANGE(num_rows)]

        List<String> functionConfig = mergeFunctionDescriptions(functionConfigRaw);
        // Removes the example's schema string followed by a dot. If the schema prints as default,
        // "default.test_fun" becomes "test_fun".
        String name = getSanitizedRowContaining(FUNCTION_NAME_CONFIG, functionConfig)
                .replace((storedDatabaseLogicExample.getSchema().toString() + "."), "");

        String language = getLanguageSnippetIfNeeded(functionConfig);
        String comment = getFunctionCommentSnippetIfNeeded(functionConfig);
        String input = getSanitizedRowContaining(INPUT_PARAMETERS_CONFIG, functionConfig);
        // An input of exactly "()" is left out so the parentheses are not doubled. An empty
        // language snippet means SQL, whose body follows RETURN. Any other language wraps the body
        // in $$ ... $$; for example, Language PYTHON gives " LANGUAGE PYTHON AS $$ body $$".
        body.append("CREATE FUNCTION ")
                .append(name)
                .append('(')
                .append(input.equals("()") ? "" : input)
                .append(')')
                .append(" RETURNS ").append(getReturnsSnippet(functionConfig))
                .append(language)
                .append(comment)
                .append(language.isEmpty() ? " RETURN " : " AS $$ ")
                .append(getSanitizedRowContaining(FUNCTION_BODY_CONFIG, functionConfig))
                .append(language.isEmpty() ? "\n" : " $$\n");

        // Converts CRLF and lone CR to LF and trims, which also drops the trailing newline added
        // just above.
        body = new StringBuilder(StringUtils.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r", "\n")));

        return createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(name)
                .setBody(body.toString());
    }

    private List<String> mergeFunctionDescriptions(List<String> rawRows) {
        List<String> rowsMerged = new ArrayList<>();
        // Null or empty input gives an empty list.
        if (rawRows == null || rawRows.isEmpty()) {
            return rowsMerged;
        }
        StringBuilder mergedRow = new StringBuilder();
        for (String row : rawRows) {
            // A row that does not start with a space begins a new entry and flushes the previous
            // one. A row that starts with a space is trimmed and appended after ", ". For example,
            // "Returns: x BIGINT" followed by " id BIGINT" becomes "Returns: x BIGINT, id BIGINT".
            if (!row.startsWith(" ")) {
                if (!StringUtils.isEmpty(mergedRow.toString())) {
                    // modify comments in one row to support custom comments (when needed)
                    mergedRow = enrichCommentsIfNeeded(mergedRow);
                    rowsMerged.add(mergedRow.toString());
                }
                mergedRow = new StringBuilder(row);
            } else {
                mergedRow.append(", ").append(StringUtils.trimToEmpty(row));
            }
        }
        // The last entry is added without passing through enrichCommentsIfNeeded.
        rowsMerged.add(mergedRow.toString());
        return rowsMerged;
    }

    private String getLanguageSnippetIfNeeded(List<String> rows) {
        // For example, "PYTHON" gives " LANGUAGE PYTHON", while "sql" or a missing Language row
        // gives "".
        String language = getSanitizedRowContaining(FUNCTION_LANGUAGE_CONFIG, rows);
        // SQL is the default language and its body is a RETURN expression, so it needs no clause.
        return StringUtils.isEmpty(language) || "SQL".equalsIgnoreCase(language) ? "" : " LANGUAGE " + language.toUpperCase();
    }

    private String getFunctionCommentSnippetIfNeeded(List<String> rows) {
        String comment = getSanitizedRowContaining(FUNCTION_COMMENT_CONFIG, rows);
        // A missing comment returns "" unchanged; otherwise single quotes are doubled, so it's
        // becomes " COMMENT 'it''s'".
        return StringUtils.isEmpty(comment) ? comment : " COMMENT '" + comment.replace("'", "''") + "'";
    }

    private StringBuilder enrichCommentsIfNeeded(StringBuilder mergedRow) {
        // Only entries that contain Input: or Returns: and at least one quote are rewritten. All
        // others are returned as the same builder.
        if (StringUtils.containsAny(mergedRow.toString(), INPUT_PARAMETERS_CONFIG, RETURN_TYPE_CONFIG)
                && (StringUtils.countMatches(mergedRow, "'") > 0)) {
            // Each quoted text that ends a parameter becomes "COMMENT '...'", its own quotes
            // doubled. Example: "i INT 'it's'" becomes "i INT COMMENT 'it''s'".
            String withCommentKeyWord = Pattern.compile("'(.*?)'(?=, |$)").matcher(mergedRow)
                    .replaceAll(quoted -> Matcher.quoteReplacement("COMMENT '" + quoted.group(1).replace("'", "''") + "'"));
            return new StringBuilder(withCommentKeyWord);
        }
        return mergedRow;
    }

    private String getReturnsSnippet(List<String> rows) {
        // For example, Type TABLE with Returns "x BIGINT, id BIGINT" gives "TABLE(x BIGINT, id
        // BIGINT)". Any other type, or no Type row, returns the plain return type.
        String type = getSanitizedRowContaining(FUNCTION_TYPE_CONFIG, rows);
        String returns = getSanitizedRowContaining(RETURN_TYPE_CONFIG, rows);
        String result;
        if (!StringUtils.isEmpty(type) && StringUtils.equalsIgnoreCase(type, "TABLE")) {
            result = "TABLE("
                    + returns
                    + ")";
        } else {
            result = returns;
        }
        return result;
    }

    private String getSanitizedRowContaining(String pattern, List<String> rows) {
        // The first entry containing the label wins. The label is removed wherever it appears in
        // that entry and the rest is trimmed. No match gives "", which the callers treat as
        // absent.
        return rows.stream()
                .filter(element -> element.contains(pattern))
                .map(expectedRow -> StringUtils.trimToEmpty(expectedRow.replace(pattern, "")))
                .findFirst()
                .orElse("");
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // Schema and name are placed into the statement through their string forms, without
        // quoting.
        return String.format("DESCRIBE FUNCTION EXTENDED %s.%s",
                example.getSchema(),
                example.getName());
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        // The catalog and schema name are formatted into quoted literals. The column is aliased
        // ROUTINE_NAME because addTo reads it under that key.
        return String.format("SELECT routine_name as ROUTINE_NAME FROM `system`.`information_schema`.`routines` WHERE routine_type = 'FUNCTION' AND specific_catalog = '%s' AND specific_schema='%s'", schema.getCatalog(), schema.getSchema().getName());
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        if (databaseObject instanceof Schema) {
            Schema schema = (Schema) databaseObject;
            Database database = databaseSnapshot.getDatabase();
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            List<Map<String, ?>> rs = queryForList(databaseSnapshot, schema, executor);

            for (Map<String, ?> row : rs) {
                StoredDatabaseLogic object = createReturnObject()
                        .setName((String) row.get("ROUTINE_NAME"))
                        .setSchema(schema);
                // Each routine becomes a function object holding only its name and schema.
                // Routines the database reports as system objects are not added.
                if (!database.isSystemObject(object)) {
                    schema.addDatabaseObject(object);
                }
            }
        }
    }
}
