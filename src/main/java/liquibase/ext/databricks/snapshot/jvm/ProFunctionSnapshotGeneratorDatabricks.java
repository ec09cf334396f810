package liquibase.ext.databricks.snapshot.jvm;

import com.datical.liquibase.ext.storedlogic.function.Function;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.ext.databricks.util.StringUtil;

public class ProFunctionSnapshotGeneratorDatabricks extends FunctionSnapshotGeneratorDatabricks {

    public static final String SPECIFIC_NAME = "SPECIFIC_NAME";
    public static final String FULL_DATA_TYPE = "FULL_DATA_TYPE";
    public static final String COMMENT = "COMMENT";
    public static final String ROUTINE_NAME = "ROUTINE_NAME";
    public static final String EXTERNAL_LANGUAGE = "EXTERNAL_LANGUAGE";
    public static final String ROUTINE_DEFINITION = "ROUTINE_DEFINITION";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String PARAMETER_DEFAULT = "PARAMETER_DEFAULT";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // This generator takes precedence over the base generator when:
        // 1. Database is DatabricksDatabase
        // 2. Pro license is valid
        if (database instanceof DatabricksDatabase) {
            // Without a valid Pro license this generator yields PRIORITY_NONE, so the base
            // Databricks function generator handles snapshots.
            if (!LicenseServiceUtils.isProLicenseValid()) {
                return PRIORITY_NONE;
            }
            // Adding 100 to the base priority puts this generator ahead of the one it extends for
            // the same object type.
            return getPriorityFunction(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Functions are collected per schema. Any other container object passed in is ignored.
        if (!(databaseObject instanceof Schema)) {
            return;
        }

        Schema schema = (Schema) databaseObject;
        Database database = databaseSnapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        // Single bulk query to get all function metadata including body
        String bulkFunctionQuery = String.format("SELECT routine_name as ROUTINE_NAME, routine_definition as ROUTINE_DEFINITION, comment as COMMENT, full_data_type as FULL_DATA_TYPE, external_language as EXTERNAL_LANGUAGE, routine_body as ROUTINE_BODY, data_type as DATA_TYPE FROM `system`.`information_schema`.`routines` WHERE routine_type = 'FUNCTION' AND specific_catalog = '%s' AND specific_schema = '%s' ORDER BY routine_name",
                schema.getCatalog(),
                schema.getSchema().getName());

        Scope.getCurrentScope().getLog(getClass()).info(
                String.format("ProFunctionSnapshotGeneratorDatabricks: Bulk querying functions for schema %s.%s",
                        schema.getCatalog(), schema.getSchema().getName()));

        long startTime = System.nanoTime();
        List<Map<String, ?>> functions = executor.queryForList(new RawParameterizedSqlStatement(bulkFunctionQuery));
        long endTime = System.nanoTime();
        StringUtil.printTimingMessage(startTime, endTime, bulkFunctionQuery, ProFunctionSnapshotGeneratorDatabricks.class);

        // Returning here also skips the parameters query when the schema has no functions.
        if (functions.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).fine("No functions found in schema");
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).info(
                String.format("ProFunctionSnapshotGeneratorDatabricks: Found %d functions, processing with bulk optimization", functions.size()));

        // Get all parameters in a single query
        String bulkParametersQuery = String.format("SELECT specific_name as SPECIFIC_NAME, parameter_name as PARAMETER_NAME, full_data_type as FULL_DATA_TYPE, ordinal_position as ORDINAL_POSITION, comment as COMMENT, parameter_default as PARAMETER_DEFAULT FROM `system`.`information_schema`.`parameters` WHERE specific_catalog = '%s' AND specific_schema = '%s' ORDER BY specific_name, ordinal_position",
                schema.getCatalog(),
                schema.getSchema().getName());

        long parametersStartTime = System.nanoTime();
        // All parameters in the schema are fetched in one query and then filtered per function in
        // memory. This avoids a separate query for each function.
        List<Map<String, ?>> parameters = executor.queryForList(new RawParameterizedSqlStatement(bulkParametersQuery));
        long parametersEndTime = System.nanoTime();
        StringUtil.printTimingMessage(parametersStartTime, parametersEndTime, bulkParametersQuery, ProFunctionSnapshotGeneratorDatabricks.class);

        // Process each function and populate the Function object with all details
        int processedCount = 0;
        int totalFunctions = functions.size();

        Scope.getCurrentScope().getLog(getClass()).info(
                String.format("ProFunctionSnapshotGeneratorDatabricks: Populating %d function objects with definitions and metadata", totalFunctions));



        for (Map<String, ?> functionRow : functions) {
            // The try/catch covers each function on its own, so one failing row is logged and
            // skipped while the rest are still processed. A failure before addDatabaseObject
            // leaves that function out of the schema.
            try {
                String functionName = (String) functionRow.get(ROUTINE_NAME);
                // Rows with a null or blank routine name are skipped without being counted. The
                // final count can therefore be lower than totalFunctions.
                if (functionName == null || functionName.trim().isEmpty()) {
                    continue;
                }

                // Check if this is a table-returning function (skip body reconstruction for these)
                String dataType = (String) functionRow.get(DATA_TYPE);
                String fullDataType = (String) functionRow.get(FULL_DATA_TYPE);
                boolean isTableFunction = isTableReturningFunction(dataType, fullDataType);

                // Create and populate the Function object with all details
                Function function = new Function();
                function.setName(functionName);
                function.setSchema(schema);

                // Table-returning functions are added with only a name and a schema, and their
                // body stays null. That null body is what later routes them to the base
                // generator's individual query.
                if (!isTableFunction) {
                    // For non-table functions, populate all details of the function
                    populateFunctionDetails(function, functionRow, parameters);
                }
                // For table-returning functions, we create a minimal object with just name and schema

                // Add the function to the schema
                schema.addDatabaseObject(function);
                processedCount++;

                // Log progress every 50 functions
                if (processedCount % 50 == 0) {
                    Scope.getCurrentScope().getLog(getClass()).info(String.format(
                            "ProFunctionSnapshotGeneratorDatabricks: Progress - processed %d/%d functions",
                            processedCount, totalFunctions));
                }

            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                        "Failed to create and process function %s: %s",
                        functionRow.get(ROUTINE_NAME), e.getMessage()));
            }
        }

        Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProFunctionSnapshotGeneratorDatabricks: Successfully processed %d/%d functions using bulk optimization",
                processedCount, totalFunctions));
    }

    /**
     * Populate a Function object with all details from the database query.
     * This sets the function body directly for non-table functions.
     */
    private void populateFunctionDetails(Function existingFunction, Map<String, ?> functionRow, List<Map<String, ?>> allParameters) {
        String functionName = (String) functionRow.get(ROUTINE_NAME);
        String routineDefinition = (String) functionRow.get(ROUTINE_DEFINITION);
        String comment = (String) functionRow.get(COMMENT);
        String returnType = (String) functionRow.get(FULL_DATA_TYPE);
        String externalLanguage = (String) functionRow.get(EXTERNAL_LANGUAGE);

        // Skip functions with invalid names. A function whose definition the catalog does not
        // show keeps no body, so it goes to the individual query like a table function.
        if (functionName == null || functionName.trim().isEmpty() || routineDefinition == null) {
            return;
        }

        // Detect language from the externalLanguage field or function body; a SQL routine body is
        // SQL whatever its text holds
        String detectedLanguage = "SQL".equals(functionRow.get("ROUTINE_BODY")) ? "SQL" : detectLanguage(externalLanguage, routineDefinition);

        // Build parameter string for this specific function
        String parameterString = buildParameterString(functionName, allParameters);

        // Construct full CREATE FUNCTION statement
        String functionBody = reconstructCreateFunctionStatement(functionName, parameterString,
                returnType, comment, detectedLanguage, routineDefinition);

        // Set the function body
        existingFunction.setBody(functionBody);
    }

    /**
     * Detect the language of the function based on available metadata and function body content.
     *
     * @param externalLanguage the external language from information_schema
     * @param functionDefinition the function definition/body
     * @return the detected language
     */
    private String detectLanguage(String externalLanguage, String functionDefinition) {
        // If we have a valid externalLanguage field value that isn't "None", use it
        if (externalLanguage != null && !"None".equals(externalLanguage) && !externalLanguage.trim().isEmpty()) {
            return externalLanguage;
        }

        // Try to detect language from function body
        return detectLanguageFromBody(functionDefinition);
    }

    /**
     * Detect the language of the function by analyzing the function body content.
     * This primarily focuses on detecting non-SQL languages like Python and Scala.
     *
     * @param functionBody the function body content
     * @return the detected language ("SQL", "Python", "Scala") - defaults to SQL unless clear evidence of other languages
     */
    private String detectLanguageFromBody(String functionBody) {
        if (functionBody == null || functionBody.trim().isEmpty()) {
            return "SQL";
        }

        String normalizedBody = functionBody.toLowerCase().trim();

        // Check for Python indicators (most specific patterns first)
        if (normalizedBody.contains("def ") ||
            normalizedBody.contains("import ") ||
            normalizedBody.contains("return ") ||
            normalizedBody.matches(".*\\bfor\\s+\\w+\\s+in\\s+.*") ||
            normalizedBody.contains("if __name__") ||
            normalizedBody.contains("elif ") ||
            normalizedBody.contains("try:") ||
            normalizedBody.contains("except ")) {
            return "Python";
        }

        // Check for Scala indicators
        if ((normalizedBody.contains("def ") && normalizedBody.contains(": ")) ||
            normalizedBody.contains("val ") ||
            normalizedBody.contains("var ") ||
            normalizedBody.contains("object ") ||
            normalizedBody.matches(".*=>.*") ||
            normalizedBody.contains("case class") ||
            normalizedBody.contains("match {") ||
            normalizedBody.contains("sealed ")) {
            return "Scala";
        }

        // For most cases without clear indicators, assume SQL
        return "SQL";
    }

    /**
     * Build parameter string for a specific function from the bulk parameter results.
     * Handles empty or null parameter lists properly.
     */
    private String buildParameterString(String functionName, List<Map<String, ?>> allParameters) {
        StringBuilder params = new StringBuilder();

        // Handle null function name
        if (functionName == null) {
            return "";
        }

        for (Map<String, ?> param : allParameters) {
            // Parameters are matched by SPECIFIC_NAME equal to the routine name. The bulk query is
            // ordered by specific_name, ordinal_position, so the parameters of one function are
            // appended in declaration order.
            if (functionName.equals(param.get(SPECIFIC_NAME))) {
                // The comma goes in before every parameter but the first. For example, (a INT, b
                // STRING DEFAULT 'x').
                if (!params.isEmpty()) {
                    params.append(", ");
                }
                String paramName = (String) param.get("PARAMETER_NAME");
                String paramType = (String) param.get(FULL_DATA_TYPE);
                String paramDefault = (String) param.get(PARAMETER_DEFAULT);
                String paramComment = (String) param.get(COMMENT);

                // The parameter type is upper-cased, for example "int" becomes "INT".
                params.append(paramName).append(" ").append(paramType != null ? paramType.toUpperCase() : paramType);

                if (paramDefault != null && !paramDefault.trim().isEmpty()) {
                    params.append(" DEFAULT ").append(paramDefault);
                }
                if (paramComment != null && !paramComment.trim().isEmpty()) {
                    // Parameter and function comments are wrapped in single quotes, their own
                    // quotes doubled.
                    params.append(" COMMENT '").append(paramComment.replace("'", "''")).append("'");
                }
            }
        }

        // Return empty string for functions with no parameters
        return params.toString();
    }

    /**
     * Check if this function returns a table based on data type information.
     * Table-returning functions have data_type containing "TABLE" or full_data_type starting with "(".
     *
     * @param dataType the data_type from information_schema
     * @param fullDataType the full_data_type from information_schema
     * @return true if this is a table-returning function
     */
    private boolean isTableReturningFunction(String dataType, String fullDataType) {
        // Check if data_type contains "TABLE"
        if (dataType != null && dataType.toUpperCase().contains("TABLE")) {
            return true;
        }

        // Check if full_data_type starts with "(" (indicating table structure)
        if (fullDataType != null && fullDataType.trim().startsWith("(")) {
            return true;
        }

        return false;
    }

    /**
     * Reconstruct the full CREATE FUNCTION statement from information_schema metadata.
     * This is used for non-table functions to provide the complete function body.
     *
     * @param name function name
     * @param parameters parameter string (may be empty)
     * @param returnType return type
     * @param comment function comment
     * @param language function language
     * @param body function body
     * @return the complete CREATE FUNCTION statement
     */
    private String reconstructCreateFunctionStatement(String name, String parameters,
            String returnType, String comment, String language, String body) {
        StringBuilder createStatement = new StringBuilder();
        createStatement.append("CREATE FUNCTION ").append(name);

        // Always include parentheses, even for empty parameter lists
        createStatement.append("(").append(parameters).append(")");

        createStatement.append(" RETURNS ").append(returnType);
        // The LANGUAGE clause is left out for SQL and upper-cased for any other value, so "Python"
        // becomes "LANGUAGE PYTHON".
        if (!"SQL".equals(language)) {
            createStatement.append(" LANGUAGE ").append(language.toUpperCase());
        }
        if (comment != null && !comment.trim().isEmpty()) {
            createStatement.append(" COMMENT '").append(comment.replace("'", "''")).append("'");
        }

        // SQL bodies become "RETURN <definition>". Any other language is wrapped in "AS $$ ...
        // $$". For example, name f, no parameters, return type INT and language SQL with body 1
        // give "CREATE FUNCTION f() RETURNS INT RETURN 1".
        if ("SQL".equals(language)) {
            createStatement.append(" RETURN ").append(body);
        } else {
            createStatement.append(" AS $$ ").append(body.trim()).append(" $$");
        }

        return createStatement.toString();
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // For functions already populated by bulk processing, skip the individual query
        if (example instanceof Function) {
            Function function = (Function) example;
            // A non-empty body indicates the function was populated during bulk processing
            if (function.getBody() != null && !function.getBody().trim().isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                        "ProFunctionSnapshotGeneratorDatabricks: Skipping query for bulk-populated function %s", function.getName()));
                // Returning null tells the base generator there is no per-function query to run.
                // This only happens when the bulk pass in addTo already stored a body, so
                // table-returning functions, which get no body, still go through the individual
                // query.
                return null; // Skip individual query since we have bulk information
            }
        }

        // For all other functions, fall back to the base implementation which may use individual queries
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                "ProFunctionSnapshotGeneratorDatabricks: Falling back to individual query for function %s", example.getName()));
        return super.getSnapshotObjectSql(example, database);
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // If this is a pre-populated function from bulk processing, skip individual snapshot
        if (example instanceof Function) {
            Function function = (Function) example;
            if (function.getBody() != null && !function.getBody().trim().isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                        "ProFunctionSnapshotGeneratorDatabricks: Skipping individual snapshot for bulk-populated function %s", function.getName()));
                // The object built in addTo is returned as it is, so its reconstructed body is
                // kept and nothing is queried again. Functions with a null or blank body fall
                // through to the base snapshot.
                return function; // Return the pre-populated function
            }
        }

        // For all other cases, use the base implementation
        return super.snapshotObject(example, snapshot);
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Declaring the replacement keeps the base Databricks function generator from running
        // alongside this one.
        return new Class[]{FunctionSnapshotGeneratorDatabricks.class};
    }
}
