package liquibase.ext.databricks.command;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.SnapshotCommandStep;
import liquibase.util.ValueHandlerUtil;

/**
 * Override of SnapshotCommandStep for Databricks databases to make CommandScope available
 * to Databricks-based snapshot generators. This allows them to access command-line arguments
 * and configuration that would otherwise only be available in this command step.
 */
@CommandOverride(override = SnapshotCommandStep.class)
public class DatabricksSnapshotCommandStep extends SnapshotCommandStep {

    // Liquibase names commands in camel case; the command line shows this one as databricks-snapshot.
    public static final String[] COMMAND_NAME = {"databricksSnapshot"};

    // Key for the child-scope value that holds the CommandScope; generators must read it under
    // this exact key while the snapshot runs.
    public static final String SNAPSHOT_COMMAND_SCOPE_KEY = "SNAPSHOT_COMMAND_SCOPE";

    // Built once in the static block and registered under COMMAND_NAME, so the argument exists
    // before any command definition is built.
    public static final CommandArgumentDefinition<Integer> DATABRICKS_THREAD_COUNT_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // Values outside 0..16 are rejected by the range handler; 0 turns threading off, and the
        // default of 8 applies when the argument is unset.
        DATABRICKS_THREAD_COUNT_ARG = builder.argument("databricksThreadCount", Integer.class)
                .description("Number of database connections for Databricks threading optimization (0-16, 0 disables threading)")
                .defaultValue(8)
                .setValueHandler(value -> ValueHandlerUtil.getIntegerWithConstraints(value,
                        "databricksThreadCount must be one of the allowed values: ",
                        IntStream.rangeClosed(0, 16).boxed().collect(Collectors.toList())))
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        // Also the snapshot command's name, so that its arguments stay with the step that runs it.
        return new String[][]{COMMAND_NAME, SnapshotCommandStep.COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("Capture the current state of a Databricks database with threading optimization");
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // Get the command scope that was created for this command step
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // The value may still be null here, so the log line below substitutes the same default of
        // 8.
        Integer threadCount = commandScope.getArgumentValue(DATABRICKS_THREAD_COUNT_ARG);
        
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("DatabricksSnapshotCommandStep: Making CommandScope available for Databricks snapshot generators (thread count: %d)", 
                         threadCount != null ? threadCount : 8));
        
        // Make this command scope available to Databricks snapshot generators
        // by adding it to the current scope context
        Map<String, Object> scopedValues = new HashMap<>();
        // The value is held only in the child scope, so it is visible only during super.run() and
        // disappears when that call returns.
        scopedValues.put(SNAPSHOT_COMMAND_SCOPE_KEY, commandScope);
        
        // The parent run must happen inside this child scope; calling it outside would hide the
        // CommandScope from the snapshot generators.
        Scope.child(scopedValues, () -> {
            // Call the parent's run method with the command scope available
            super.run(resultsBuilder);
        });
    }
}
