/*
 * Compares Databricks views the same way the table comparator handles tables: matching and hashing
 * come from the rest of the comparator chain, and the differences it reports are passed through a
 * ProTblPropertiesFilter before being returned. A valid Pro license is needed for it to take part.
 */
package liquibase.ext.databricks.diff.compare;

import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.diff.output.changelog.ProTblPropertiesFilter;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.View;

public class ViewComparatorDatabricks implements DatabaseObjectComparator {

    /**
     * Created in the no-argument constructor or supplied through the package-private one; used by
     * every findDifferences call.
     */
    private final ProTblPropertiesFilter filter;

    public ViewComparatorDatabricks() {
        this.filter = new ProTblPropertiesFilter();
    }

    // Allows supplying a specific filter
    ViewComparatorDatabricks(ProTblPropertiesFilter filter) {
        this.filter = filter;
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> aClass, Database database) {
        // The license check comes before the type check, so with no valid Pro license this returns
        // PRIORITY_NONE even for Databricks views.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        if (database instanceof DatabricksDatabase && View.class.isAssignableFrom(aClass)) {
            return PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database database,
            DatabaseObjectComparatorChain databaseObjectComparatorChain) {
        // Hashing and identity are left to the next comparators in the chain; only findDifferences
        // adds behaviour of its own.
        return databaseObjectComparatorChain.hash(databaseObject, database);
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject, DatabaseObject databaseObject1, Database database,
            DatabaseObjectComparatorChain databaseObjectComparatorChain) {
        return databaseObjectComparatorChain.isSameObject(databaseObject, databaseObject1, database);
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject, DatabaseObject databaseObject1, Database database,
            CompareControl compareControl, DatabaseObjectComparatorChain databaseObjectComparatorChain,
            Set<String> exclude) {
        ObjectDifferences differences = databaseObjectComparatorChain.findDifferences(databaseObject, databaseObject1, database, compareControl, exclude);
        // The filter works on the chain's differences object itself, and that same object is
        // returned.
        filter.applyToChanged(differences);
        return differences;
    }
}
