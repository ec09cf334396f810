// Stand-in for a host extension point newer than liquibase-core 4.33.0: a per-database source of the
// dependencies that order generated changes.
package liquibase.diff.output.changelog;

import java.util.List;

import liquibase.database.Database;
import liquibase.plugin.Plugin;
import liquibase.structure.DatabaseObject;
import liquibase.util.DependencyUtil;

public interface DatabaseDependencyParser extends Plugin {

    boolean supports(Database database);

    int getTypeRank(DatabaseObject obj);

    void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas);
}
