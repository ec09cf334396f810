/*
 * Orders Databricks objects for changelog generation in two ways: it ranks object types, and it
 * adds dependency edges that it infers from SQL text held in database snapshots. The view entry
 * point and the stored-procedure entry point each read the reference and comparison snapshots from
 * the current Scope. Each then indexes in-scope views and Function-class objects by lower-cased
 * schema.name keys and scans every view definition or function body with the shared regular
 * expressions. A regex match becomes an edge only when its bare name is a known view or function
 * and its resolved schema.name key exists in those indexes, so tables and unknown names never
 * enter the graph and are placed by rank alone. Edges are added as graph.add(dependency,
 * dependent), and an exception in either entry point is logged, keeping whatever edges were
 * already added.
 */
package liquibase.ext.databricks.diff.output.changelog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.diff.output.changelog.DatabaseDependencyParser;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;

/**
 * DatabaseDependencyParser implementation for Databricks.
 *
 * Detects dependencies from DatabaseSnapshot data instead of querying a system catalog.
 *
 * Also provides type ranks:
 * <ol>
 *   <li>Tables — rank 30</li>
 *   <li>Stored logic (functions) — rank 75</li>
 *   <li>Views — rank 75</li>
 * </ol>
 *
 * <p>This requires a valid Liquibase Pro license.</p>
 */
public class DatabricksDatabaseDependencyParser implements DatabaseDependencyParser {

    /** SQL reserved words and built-in functions to exclude from dependency detection. */
    private static final Set<String> SQL_KEYWORDS = createSqlKeywordSet();

    /** Matches: FROM/JOIN schema.name or FROM/JOIN \`schema\`.\`name\` (2-part qualified). */
    private static final Pattern VIEW_QUALIFIED_PATTERN = Pattern.compile(
            "(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|CROSS\\s+JOIN|JOIN)\\s*"
                    + "\\(?`?([A-Za-z_][A-Za-z0-9_$]*)`?\\.`?([A-Za-z_][A-Za-z0-9_$]*)`?");

    /** Matches: FROM/JOIN catalog.schema.name or FROM/JOIN \`catalog\`.\`schema\`.\`name\` (3-part qualified). */
    private static final Pattern VIEW_3PART_PATTERN = Pattern.compile(
            "(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|CROSS\\s+JOIN|JOIN)\\s*"
                    + "\\(?`?[A-Za-z_][A-Za-z0-9_$]*`?\\.`?([A-Za-z_][A-Za-z0-9_$]*)`?\\.`?([A-Za-z_][A-Za-z0-9_$]*)`?");

    /** Matches: FROM/JOIN name or FROM/JOIN \`name\` (unqualified). */
    private static final Pattern VIEW_SIMPLE_PATTERN = Pattern.compile(
            "(?i)(?:FROM|JOIN)\\s+`?([A-Za-z_][A-Za-z0-9_$]+)`?(?:\\s+(?:AS\\s+)?[A-Za-z_])?"
    );

    /** Matches: (SELECT ... FROM name) subqueries. */
    private static final Pattern VIEW_SUBQUERY_PATTERN = Pattern.compile(
            "\\(\\s*SELECT\\s+.*?FROM\\s+`?([A-Za-z_][A-Za-z0-9_$]+)`?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Matches potential function calls without FROM/JOIN context:
     * word( — e.g., get_order_total(order_id)
     */
    private static final Pattern FUNC_CALL_PATTERN = Pattern.compile(
            "(?i)\\b([A-Za-z_][A-Za-z0-9_$]*)\\s*\\(");

    /** Matches qualified function calls: word.word( — e.g., myschema.get_order_total(order_id) */
    private static final Pattern FUNC_QUALIFIED_PATTERN = Pattern.compile(
            "(?i)\\b([A-Za-z_][A-Za-z0-9_$]*)\\.([A-Za-z_][A-Za-z0-9_$]*)\\s*\\(");

    /**
     * The Pro license check runs first, so an invalid license returns false before the database
     * type is examined; only after it passes does a DatabricksDatabase instance qualify.
     */
    @Override
    public boolean supports(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        return database instanceof DatabricksDatabase;
    }

    @Override
    public int getTypeRank(DatabaseObject obj) {
        // A null object gets 99, which is above every rank returned for a real object. Lower ranks
        // are created first: tables (30), then other objects (50), then functions and views (75).
        if (obj == null) return 99;

        // Ranks:
        // 30 = Tables
        // 75 = Stored logic (functions) and Views
        // 50 = everything else
        //
        // Tables are created before functions and views, which may reference them.
        if (obj instanceof Table) return 30;
        // StoredDatabaseLogic is tested before View, but both return 75, so swapping these two
        // checks would not change any result.
        if (obj instanceof StoredDatabaseLogic) return 75;  // Functions
        if (obj instanceof View) return 75;                 // Views
        return 50;                                          // Other objects (FKs, constraints, indexes, sequences)
    }

    /**
     * No-op for Databricks.
     * Databricks has no system catalog for dependency detection.
     */
    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Only logs at fine level; the graph is left exactly as it was received.
        Scope.getCurrentScope().getLog(getClass()).fine(
            "Databricks has no system catalog for dependency detection; skipping");
    }

    /**
     * Parses Databricks view definitions using snapshot objects.
     * Uses regex to extract view and function references from view SELECT statements.
     */
    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Everything below runs inside one try. An exception anywhere is logged as a warning, the
        // remaining views are not parsed, and edges added before the failure stay in the graph.
        try {
            // Either snapshot may be absent from the Scope; collectViews and
            // collectStoredLogicNames return early on null, so a run with only one snapshot still
            // indexes that one.
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Collect all view definitions and view names from both snapshots
            Map<String, String> allViewDefs = new HashMap<>();  // fullName -> definition
            // viewNameSet is only a quick pre-filter on bare names; the decisive test is whether
            // the schema-qualified key exists in allViewDefs.
            Set<String> viewNameSet = new HashSet<>();           // lowercase view names for quick lookup

            collectViews(referenceSnapshot, schemas, allViewDefs, viewNameSet);
            // Comparison is collected after reference, so when both snapshots hold the same
            // schema.view key, the comparison definition replaces the reference one.
            collectViews(comparisonSnapshot, schemas, allViewDefs, viewNameSet);

            // Collect stored logic for view->function dependency detection
            Map<String, StoredDatabaseLogic> logicMap = new HashMap<>();
            Set<String> funcNameSet = new HashSet<>();
            // Functions are indexed the same way as views, keyed by lower-cased schema.name, so
            // calls inside view definitions can be resolved against them.
            collectStoredLogicNames(referenceSnapshot, schemas, logicMap, funcNameSet);
            collectStoredLogicNames(comparisonSnapshot, schemas, logicMap, funcNameSet);

            // Sums the number of distinct targets linked per view; the total is used only for the
            // log line.
            int addedCount = 0;
            for (Map.Entry<String, String> entry : allViewDefs.entrySet()) {
                String viewFullName = entry.getKey();
                String definition = entry.getValue();

                // A view with no stored definition contributes no outgoing edges, but other views
                // can still link to it because it stays in allViewDefs.
                if (definition == null || definition.trim().isEmpty()) {
                    continue;
                }

                // Keys are always built as schema + "." + name, so a dot exists; the text before
                // the first dot is the view's own schema, used to resolve unqualified names. For
                // example, key "sales.report_v" gives "sales".
                String schemaName = viewFullName.substring(0, viewFullName.indexOf('.'));
                addedCount += parseViewDependencies(graph, viewFullName, definition,
                        viewNameSet, allViewDefs, schemaName, funcNameSet, logicMap);
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                "Added " + addedCount + " Databricks view dependencies");

        } catch (Exception e) {
            // Reached only by exceptions outside the per-view try in parseViewDependencies, for
            // example during collection; edges added before it remain.
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing Databricks view dependencies: " + e.getMessage() +
                ". Falling back to type ranking only.");
        }
    }

    /**
     * Collects view objects from a snapshot that match the given schemas.
     */
    private void collectViews(DatabaseSnapshot snapshot, List<String> schemas,
                              Map<String, String> allViewDefs, Set<String> viewNameSet) {
        // A null snapshot adds nothing to either collection.
        if (snapshot == null) {
            return;
        }

        for (View view : snapshot.get(View.class)) {
            // Views without a schema, or whose schema is not in the requested list (compared
            // case-insensitively), are left out of both collections.
            if (view.getSchema() != null && schemasContain(schemas, view.getSchema().getName())) {
                // Lower-casing makes lookups case-insensitive; regex captures are lower-cased the
                // same way before they are looked up.
                String fullName = (view.getSchema().getName() + "." + view.getName()).toLowerCase();
                allViewDefs.put(fullName, view.getDefinition());
                // Only the bare name is kept here, so same-named views in different schemas share
                // one entry; the full key in allViewDefs tells them apart.
                viewNameSet.add(view.getName().toLowerCase());
            }
        }
    }

    /**
     * Collects stored logic objects and their names for view->function dependency detection.
     */
    private void collectStoredLogicNames(DatabaseSnapshot snapshot, List<String> schemas,
                                          Map<String, StoredDatabaseLogic> logicMap,
                                          Set<String> funcNameSet) {
        if (snapshot == null) {
            return;
        }

        // getStoredLogicFromSnapshot builds a new set on each call by rescanning the snapshot's
        // object collection.
        for (StoredDatabaseLogic logic : getStoredLogicFromSnapshot(snapshot)) {
            if (logic.getSchema() != null && schemasContain(schemas, logic.getSchema().getName())) {
                // Same lower-cased schema.name key format as views, for example "fin.get_total".
                String fullName = (logic.getSchema().getName() + "." + logic.getName()).toLowerCase();
                logicMap.put(fullName, logic);
                funcNameSet.add(logic.getName().toLowerCase());
            }
        }
    }

    /**
     * Parses a single view's definition for view, function, and 3-part catalog.schema.name references.
     * Adds dependency edges to the graph.
     *
     * @return number of new dependencies added
     */
    private int parseViewDependencies(DependencyUtil.DependencyGraph graph, String viewFullName, String definition,
                                       Set<String> viewNameSet, Map<String, String> allViewDefs,
                                       String schemaName, Set<String> funcNameSet,
                                       Map<String, StoredDatabaseLogic> logicMap) {
        // The foundDeps set is shared by all six passes, so a target linked by an earlier pass is
        // neither added nor counted again by a later one. Exceptions are caught per view, so one
        // definition that fails returns 0 and the caller moves on to the next view.
        try {
            Set<String> foundDeps = new HashSet<>();

            // 3-part identifiers first (catalog.schema.name)
            matchViewPattern(graph, viewFullName, definition, VIEW_3PART_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, true);

            // Then 2-part identifiers (schema.name)
            matchViewPattern(graph, viewFullName, definition, VIEW_QUALIFIED_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, true);

            // Then unqualified identifiers
            matchViewPattern(graph, viewFullName, definition, VIEW_SIMPLE_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, false);

            // Subqueries
            matchViewPattern(graph, viewFullName, definition, VIEW_SUBQUERY_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, false);

            // Function calls (unqualified: func_name())
            matchFuncPatternInView(graph, viewFullName, definition, FUNC_CALL_PATTERN,
                    funcNameSet, logicMap, foundDeps, schemaName, false);

            // Function calls (qualified: schema.func_name() or catalog.schema.func_name())
            matchFuncPatternInView(graph, viewFullName, definition, FUNC_QUALIFIED_PATTERN,
                    funcNameSet, logicMap, foundDeps, schemaName, true);

            // This counts the distinct views and functions linked to this view, not the number of
            // regex matches.
            return foundDeps.size();

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing view definition for " + viewFullName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Matches a view pattern (qualified or simple) against a view definition,
     * filtering to known view names.
     */
    private void matchViewPattern(DependencyUtil.DependencyGraph graph, String viewFullName, String definition,
                                   Pattern pattern, Set<String> viewNameSet,
                                   Map<String, String> allViewDefs, Set<String> foundDeps,
                                   String schemaName, boolean hasSchemaCapture) {
        // find() walks the whole text, so every occurrence is tried; repeated references to one
        // target are absorbed by foundDeps.
        Matcher matcher = pattern.matcher(definition);
        while (matcher.find()) {
            String referencedView = null;

            // Both patterns passed with hasSchemaCapture true have exactly two groups. For "FROM
            // main.sales.orders_v", the 3-part pattern yields "sales" and "orders_v" and drops the
            // catalog. The 2-part pattern on the same text yields "main" and "sales". Each becomes
            // an edge only if its schema.name key is a known view.
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                // Qualified: schema.name
                String refSchema = matcher.group(1).trim().toLowerCase();
                String refName = matcher.group(2).trim().toLowerCase();

                // Names in SQL_KEYWORDS are skipped, so a view whose name appears in that set is
                // never linked.
                if (isSqlKeyword(refName)) continue;

                // The bare-name check rejects most table names cheaply, before the full key is
                // built.
                if (viewNameSet.contains(refName)) {
                    String candidate = refSchema + "." + refName;
                    if (allViewDefs.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            } else {
                // Simple: just name - use default schema
                String refName = matcher.group(1).trim().toLowerCase();

                // VIEW_SIMPLE_PATTERN needs at least two name characters, so a one-letter view
                // name is not captured by it. On "FROM sales.orders_v", this pass captures
                // "sales", since the name stops at the dot, and then looks it up in the view's own
                // schema.
                if (isSqlKeyword(refName)) continue;

                // VIEW_SUBQUERY_PATTERN also arrives here. With DOTALL and the lazy .*?, it
                // captures the first FROM target after "( SELECT", even across lines.
                if (viewNameSet.contains(refName)) {
                    // Unqualified names resolve only within the referencing view's own schema;
                    // view "sales.report_v" reading "FROM orders_v" tries "sales.orders_v".
                    String candidate = schemaName.toLowerCase() + "." + refName;
                    if (allViewDefs.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            }

            // Self-references are not dependencies
            if (referencedView != null && !referencedView.equals(viewFullName)) {
                // Mark as found only for actual cross-name dependencies
                if (foundDeps.add(referencedView)) {
                    // The dependency comes first and the dependent second, so the referenced view
                    // is ordered before this view. foundDeps.add returning false means an earlier
                    // pass already linked this target.
                    graph.add(referencedView, viewFullName);
                    Scope.getCurrentScope().getLog(getClass()).fine(
                        "Added Databricks view dependency: " + referencedView + " -> " + viewFullName);
                }
            }
        }
    }

    /**
     * Matches function call patterns in view definitions against known stored logic.
     * Views call functions in WHERE clauses, GROUP BY, aggregation expressions, etc.
     */
    private void matchFuncPatternInView(DependencyUtil.DependencyGraph graph, String viewFullName, String definition,
                                         Pattern pattern, Set<String> funcNameSet,
                                         Map<String, StoredDatabaseLogic> logicMap,
                                         Set<String> foundDeps, String schemaName,
                                         boolean hasSchemaCapture) {
        // Resolves function calls in a view the same way matchViewPattern resolves view names, but
        // against funcNameSet and logicMap.
        Matcher matcher = pattern.matcher(definition);
        while (matcher.find()) {
            String referencedFunc = null;

            // For "main.fin.get_total(", a match cannot start at "main" because "fin" is followed
            // by a dot, not "(", so it starts at "fin", giving schema "fin" and name "get_total".
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                // Qualified: schema_name.func_name( or catalog.schema.func_name(
                String refSchema = matcher.group(1).trim().toLowerCase();
                String funcName = matcher.group(2).trim().toLowerCase();

                if (isSqlKeyword(funcName)) continue;

                if (funcNameSet.contains(funcName)) {
                    String candidate = refSchema + "." + funcName;
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            } else {
                // Unqualified: func_name(
                String funcName = matcher.group(1).trim().toLowerCase();

                // In "SELECT round(get_total(id), 2)", this pass captures "round", which is
                // skipped as a keyword, and "get_total", which is tried as "<own
                // schema>.get_total". Because \b also matches after a dot, this pass also sees the
                // name part of "fin.get_total(" and resolves it in the view's own schema.
                if (isSqlKeyword(funcName)) continue;

                if (funcNameSet.contains(funcName)) {
                    String candidate = schemaName.toLowerCase() + "." + funcName;
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            }

            // Function targets go into the same foundDeps set as the view targets from earlier
            // passes, so the returned count covers both kinds.
            if (referencedFunc != null && foundDeps.add(referencedFunc)) {
                // The edge runs from the function to the view, so the function is ordered before
                // the view that calls it.
                graph.add(referencedFunc, viewFullName);
                Scope.getCurrentScope().getLog(getClass()).fine(
                    "Added Databricks view->function dependency: " + referencedFunc + " -> " + viewFullName);
            }
        }
    }

    /**
     * Parses Databricks stored function bodies for dependencies.
     * Uses regex to find function/view references in the function body.
     */
    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Works independently of addViewDependencies and rebuilds the function and view indexes
        // from the Scope snapshots. An exception is logged, stops further parsing, and keeps the
        // edges added so far.
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Collect all Function objects from both snapshots
            Set<StoredDatabaseLogic> allStoredLogic = new HashSet<>();
            // Unlike collectStoredLogicNames, this gathers every Function object regardless of
            // schema; the schema filter is applied in the loops below.
            collectStoredLogic(referenceSnapshot, allStoredLogic);
            collectStoredLogic(comparisonSnapshot, allStoredLogic);

            // Build function name and body map
            Map<String, StoredDatabaseLogic> logicMap = new HashMap<>();
            Set<String> funcNameSet = new HashSet<>();
            // Builds the same lower-cased schema.name index used for views, limited to the
            // requested schemas.
            for (StoredDatabaseLogic logic : allStoredLogic) {
                if (logic.getSchema() != null && schemasContain(schemas, logic.getSchema().getName())) {
                    String fullName = (logic.getSchema().getName() + "." + logic.getName()).toLowerCase();
                    logicMap.put(fullName, logic);
                    funcNameSet.add(logic.getName().toLowerCase());
                }
            }

            // Collect view names for function->view dependency detection.
            Map<String, String> allViewDefs = new HashMap<>();
            Set<String> viewNameSet = new HashSet<>();
            // Views are indexed so that a function body reading from a view gets an edge from that
            // view to the function.
            collectViews(referenceSnapshot, schemas, allViewDefs, viewNameSet);
            collectViews(comparisonSnapshot, schemas, allViewDefs, viewNameSet);

            int addedCount = 0;
            for (StoredDatabaseLogic logic : allStoredLogic) {
                // This is the same filter as the index loop above, so only functions present in
                // logicMap have their bodies parsed.
                if (logic.getSchema() == null || !schemasContain(schemas, logic.getSchema().getName())) {
                    continue;
                }

                String logicFullName = (logic.getSchema().getName() + "." + logic.getName()).toLowerCase();
                String body = logic.getBody();

                // A function without a body adds no edges but stays in logicMap, so calls from
                // other functions can still resolve to it.
                if (body == null || body.trim().isEmpty()) {
                    continue;
                }

                addedCount += parseStoredLogicDependencies(graph, logicFullName, body,
                        funcNameSet, logicMap, viewNameSet, allViewDefs);
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                "Added " + addedCount + " Databricks function dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing Databricks function dependencies: " + e.getMessage() +
                ". Falling back to type ranking only.");
        }
    }

    /**
     * Collects Function objects from a snapshot.
     */
    private void collectStoredLogic(DatabaseSnapshot snapshot, Set<StoredDatabaseLogic> allStoredLogic) {
        // A null snapshot leaves the caller's set unchanged.
        if (snapshot == null) {
            return;
        }

        // Access the objects collection directly via serializable field
        try {
            // The objects field is read through the snapshot's serializable-field accessor; if it
            // is missing or of another type, nothing is collected.
            Object objects = snapshot.getSerializableFieldValue("objects");
            if (!(objects instanceof DatabaseObjectCollection)) {
                return;
            }

            DatabaseObjectCollection objectCollection = (DatabaseObjectCollection) objects;

            // Get all Function objects
            Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> objectMap =
                    objectCollection.toMap();
            // Entries are grouped by object class and matched on simple class name, not on a class
            // reference. Any class named Function qualifies, and StoredDatabaseLogic subclasses
            // with other names are skipped.
            for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : objectMap.entrySet()) {
                String className = entry.getKey().getSimpleName();
                // Only types whose simple class name is "Function" are collected
                if ("Function".equals(className)) {
                    for (DatabaseObject obj : entry.getValue()) {
                        // The instanceof check guards the cast, because the class was matched by
                        // name only.
                        if (obj instanceof StoredDatabaseLogic) {
                            allStoredLogic.add((StoredDatabaseLogic) obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Objects added before the exception stay in the caller's set; the error is not
            // rethrown.
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error extracting stored logic from snapshot: " + e.getMessage());
        }
    }

    /** Gets StoredDatabaseLogic objects from a snapshot by scanning the object collection. */
    private Set<StoredDatabaseLogic> getStoredLogicFromSnapshot(DatabaseSnapshot snapshot) {
        // Wraps collectStoredLogic so callers get a new set for one snapshot.
        Set<StoredDatabaseLogic> result = new HashSet<>();
        collectStoredLogic(snapshot, result);
        return result;
    }

    /**
     * Parses a stored logic object's body for dependencies.
     * Looks for function and view references.
     */
    private int parseStoredLogicDependencies(DependencyUtil.DependencyGraph graph, String logicFullName, String body,
                                               Set<String> funcNameSet, Map<String, StoredDatabaseLogic> logicMap,
                                               Set<String> viewNameSet, Map<String, String> allViewDefs) {
        // Exceptions are caught per function, so one body that fails returns 0 and the caller
        // continues with the next function.
        try {
            Set<String> foundDeps = new HashSet<>();

            // logicFullName is already lower-cased, so schemaName is too; matchFuncPattern relies
            // on this because, unlike the view matchers, it does not lower-case schemaName itself.
            String schemaName = logicFullName.substring(0, logicFullName.indexOf('.'));

            // Find function calls (unqualified: func_name())
            matchFuncPattern(graph, logicFullName, body, FUNC_CALL_PATTERN,
                    funcNameSet, logicMap, foundDeps, schemaName, false);

            // Find qualified function calls (qualified: schema.func_name())
            matchFuncPattern(graph, logicFullName, body, FUNC_QUALIFIED_PATTERN,
                    funcNameSet, logicMap, foundDeps, schemaName, true);

            // Find 3-part catalog.schema.table references first,
            // then 2-part schema.table, then unqualified
            matchViewPatternInBody(graph, logicFullName, body, VIEW_3PART_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, true);
            // The function passes above and these view passes share foundDeps, so a body that both
            // calls a function and reads a view counts each target once.
            matchViewPatternInBody(graph, logicFullName, body, VIEW_QUALIFIED_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, true);
            matchViewPatternInBody(graph, logicFullName, body, VIEW_SIMPLE_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, false);
            // Captures the first FROM target inside each "( SELECT" subquery, resolved in the
            // function's own schema.
            matchViewPatternInBody(graph, logicFullName, body, VIEW_SUBQUERY_PATTERN,
                    viewNameSet, allViewDefs, foundDeps, schemaName, false);

            // Distinct targets linked to this function, covering both functions and views.
            return foundDeps.size();

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing function body for " + logicFullName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Matches function call patterns in a function body against known stored logic names.
     */
    private void matchFuncPattern(DependencyUtil.DependencyGraph graph, String logicFullName, String body,
                                   Pattern pattern, Set<String> funcNameSet,
                                   Map<String, StoredDatabaseLogic> logicMap,
                                   Set<String> foundDeps, String schemaName,
                                   boolean hasSchemaCapture) {
        // Same resolution rules as matchFuncPatternInView, but the dependent is a function key.
        Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
            String referencedFunc = null;

            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                // Qualified: schema_name.func_name( or catalog.schema.func_name(
                String refSchema = matcher.group(1).trim().toLowerCase();
                String funcName = matcher.group(2).trim().toLowerCase();

                // A user function whose name is in SQL_KEYWORDS, such as "hash", is never linked.
                if (isSqlKeyword(funcName)) continue;

                if (funcNameSet.contains(funcName)) {
                    String candidate = refSchema + "." + funcName;
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            } else {
                // Unqualified: func_name(
                String funcName = matcher.group(1).trim().toLowerCase();

                if (isSqlKeyword(funcName)) continue;

                if (funcNameSet.contains(funcName)) {
                    // Qualified and unqualified calls both resolve to lower-case keys;
                    // "get_total(" in function "fin.calc" tries "fin.get_total".
                    String candidate = schemaName + "." + funcName;
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            }

            // A recursive call resolves to the function's own key and is dropped, so no function
            // is made to depend on itself.
            if (referencedFunc != null && !referencedFunc.equals(logicFullName) && foundDeps.add(referencedFunc)) {
                // The called function is the dependency and is ordered before the calling
                // function.
                graph.add(referencedFunc, logicFullName);
                Scope.getCurrentScope().getLog(getClass()).fine(
                    "Added Databricks function dependency: " + referencedFunc + " -> " + logicFullName);
            }
        }
    }

    /**
     * Matches view/table reference patterns in a function body against known view names.
     * Functions can reference views and tables in their bodies.
     */
    private void matchViewPatternInBody(DependencyUtil.DependencyGraph graph, String logicFullName, String body,
                                         Pattern pattern, Set<String> viewNameSet,
                                         Map<String, String> allViewDefs, Set<String> foundDeps,
                                         String schemaName, boolean hasSchemaCapture) {
        // Mirrors matchViewPattern for function bodies; a match becomes an edge only if its
        // schema.name key is a known view.
        Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
            String referencedView = null;

            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                // Qualified: schema.name
                String refSchema = matcher.group(1).trim().toLowerCase();
                String refName = matcher.group(2).trim().toLowerCase();

                // Keyword filtering here also stops names such as "table" or "select" from being
                // treated as views.
                if (isSqlKeyword(refName)) continue;

                if (viewNameSet.contains(refName)) {
                    String candidate = refSchema + "." + refName;
                    if (allViewDefs.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            } else {
                // Simple: just name - use default schema
                String refName = matcher.group(1).trim().toLowerCase();

                if (isSqlKeyword(refName)) continue;

                if (viewNameSet.contains(refName)) {
                    // An unqualified reference resolves only within the function's own schema.
                    String candidate = schemaName.toLowerCase() + "." + refName;
                    if (allViewDefs.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            }

            // The edge runs from the view to the function, so the view is ordered before the
            // function that reads it.
            if (referencedView != null && foundDeps.add(referencedView)) {
                graph.add(referencedView, logicFullName);
                Scope.getCurrentScope().getLog(getClass()).fine(
                    "Added Databricks function->view dependency: " + referencedView + " -> " + logicFullName);
            }
        }
    }

    /**
     * No-op for Databricks.
     * Dependency levels are handled by the type rank system and graph ordering.
     */
    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Dependency levels calculated via type ranking and graph topology
        Scope.getCurrentScope().getLog(getClass()).fine(
            "Databricks dependency levels handled via type ranking and graph ordering");
    }

    /**
     * Case-insensitive membership test. An empty list matches nothing, so every object is filtered
     * out, and a null list throws NullPointerException, which the callers' try blocks catch.
     */
    private boolean schemasContain(List<String> schemas, String schemaName) {
        for (String s : schemas) {
            // A null schemaName never matches, because equalsIgnoreCase returns false for null.
            if (s.equalsIgnoreCase(schemaName)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the given token is a known SQL keyword or built-in function. */
    private static boolean isSqlKeyword(String token) {
        // Callers already lower-case tokens; lower-casing again keeps the check case-insensitive
        // for any caller.
        return SQL_KEYWORDS.contains(token.toLowerCase());
    }

    /**
     * Duplicates in the list, such as "end", "if" and "coalesce", collapse in the HashSet. Because
     * built-in names like "format", "hash" and "transform" are included, a user view or function
     * with one of these names is never detected as a dependency.
     */
    private static Set<String> createSqlKeywordSet() {
        return new HashSet<>(Arrays.asList(
                // SQL reserved words and built-in functions
                "select", "from", "where", "join", "inner", "left", "right", "outer",
                "cross", "on", "as", "and", "or", "in", "not", "null", "case",
                "when", "then", "else", "end", "group", "by", "having", "order",
                "limit", "offset", "union", "all", "distinct", "count", "sum",
                "avg", "max", "min", "coalesce", "extract", "day", "month", "year",
                "now", "true", "false", "cast", "varchar", "text", "integer", "bigint",
                "numeric", "boolean", "timestamp", "date", "time", "exists", "between",
                "like", "concat", "format", "set", "into", "values", "update", "delete",
                "insert", "create", "drop", "alter", "table", "index", "view",
                "function", "procedure", "trigger", "if", "begin", "end",
                "return", "returns", "declare", "while", "loop", "for", "each", "row",
                "lateral", "pivot", "unpivot", "tablesample", "qualify", "window",
                "over", "partition", "cluster", "distribute", "sort", "transform",
                "reduce", "using", "catalog", "schema", "database", "describe",
                "explain", "show", "grant", "revoke", "deny",
                "with", "recursive", "cube", "rollup", "grouping", "sets",
                "current_timestamp", "current_date", "current_user", "current_database",
                "current_catalog", "current_schema", "current_timezone",
                "dateadd", "datediff", "date_add", "date_sub", "date_trunc",
                "date_format", "to_date", "to_timestamp", "to_char", "to_number",
                "abs", "sign", "mod", "floor", "ceil", "ceiling", "round",
                "truncate", "power", "pow", "sqrt", "exp", "ln", "log", "log2",
                "log10", "greatest", "least", "rand", "random",
                "length", "upper", "lower", "trim", "ltrim", "rtrim", "lpad",
                "rpad", "substr", "substring", "replace", "split", "concat_ws",
                "reverse", "position", "locate", "instr", "regexp_replace",
                "regexp_extract", "ifnull", "nullif", "nvl", "nvl2", "coalesce",
                "isnull", "if", "iff", "named_struct", "struct", "array", "map",
                "collect_list", "collect_set", "array_agg", "array_contains",
                "explode", "posexplode", "inline", "stack", "row_number",
                "rank", "dense_rank", "ntile", "lead", "lag", "first_value",
                "last_value", "nth_value", "hash", "md5", "sha1", "sha2", "crc32",
                "typeof", "uuid", "monotonically_increasing_id",
                "approx_count_distinct", "percentile", "percentile_approx",
                "get_json_object", "from_json", "to_json", "schema_of_json",
                "parse_url", "url_decode", "url_encode", "base64", "unbase64"
        ));
    }
}
