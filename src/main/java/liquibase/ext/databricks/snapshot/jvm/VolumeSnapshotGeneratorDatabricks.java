/*
 * Snapshots Databricks volumes. When a schema is found and the snapshot includes volumes, addTo
 * queries the system information_schema volumes table, left-joined with volume_tags. The results
 * are grouped per volume, with that volume's tags collected into a list of 'name'='value' strings,
 * and one Volume per row is added to the schema. snapshotObject later rewrites each example's tags
 * from bracketed list text into a comma-separated string. getPriority offers this generator only
 * for Databricks with a valid Pro license.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.ext.databricks.structure.Volume;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import org.apache.commons.lang3.ObjectUtils;

public class VolumeSnapshotGeneratorDatabricks extends JdbcSnapshotGenerator {
    public VolumeSnapshotGeneratorDatabricks() {
        // Volume is the type produced, and Schema is the container whose discovery triggers addTo.
        super(Volume.class, new Class[] { Schema.class });
    }

    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if(database instanceof DatabricksDatabase) {

            // PRO LICENSE CHECK
            if(!LicenseServiceUtils.isProLicenseValid()) {
                return PRIORITY_NONE;
            }

            return getPriorityVolume(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) {

        // An example lacking a name or schema yields null, which the snapshot treats as not found.
        if(ObjectUtils.allNotNull(example, example.getName(), example.getSchema())) {
            String tags = ((Volume)example).getTags();

            if (tags != null) {
                // "[]" means no tags and is stored as null. The list text ["'a'='1'","'b'='2'"]
                // has its first two and last two characters cut, and the quote-comma-quote joins
                // replaced, giving 'a'='1','b'='2'.
                if(tags.equals("[]"))
                    ((Volume)example).setTags(null);
                else
                    ((Volume)example).setTags(
                            tags.substring(2, tags.length() - 2) // Remove square brackets and outer double quotes
                                    .replace("\",\"", ",")         // Convert array format to CSV
                    );
            }

            return example;
        }

        return null;
    }

    /**
     * Gives PRIORITY_DEFAULT for Volume or a subtype and PRIORITY_ADDITIONAL for a container type
     * listed in addsTo, such as Schema. Any other type, or a non-JDBC database, gets
     * PRIORITY_NONE.
     */
    public int getPriorityVolume(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof AbstractJdbcDatabase) {
            if (Volume.class.isAssignableFrom(objectType)) {
                return PRIORITY_DEFAULT;
            }
            if (addsTo() != null) {
                for (Class<? extends DatabaseObject> type : addsTo()) {
                    if (type.isAssignableFrom(objectType)) {
                        return PRIORITY_ADDITIONAL;
                    }
                }
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Skips the query entirely when the snapshot control excludes volumes.
        if (!snapshot.getSnapshotControl().shouldInclude(Volume.class)) {
            return;
        }

        if (foundObject instanceof Schema) {
            // Resolving schema
            Database database = snapshot.getDatabase();
            Schema schema = (Schema) foundObject;

            // Catalog and schema names come from the JDBC name helpers and are escaped because
            // they sit inside quoted literals.
            try {
                String sql = "SELECT v.volume_catalog, v.volume_schema, v.volume_name, v.volume_owner, v.comment, collect_list(concat(\"'\", vt.tag_name, \"'='\", vt.tag_value, \"'\")) AS tags\n" +
                        "   FROM `system`.`information_schema`.`volumes` v\n" +
                        "   LEFT JOIN `system`.`information_schema`.`volume_tags` vt \n" +
                        "       ON v.volume_catalog = vt.catalog_name \n" +
                        "       AND v.volume_schema = vt.schema_name \n" +
                        "       AND v.volume_name = vt.volume_name\n" +
                        "    WHERE v.volume_catalog = '" + database.escapeStringForDatabase(((AbstractJdbcDatabase) database).getJdbcCatalogName(schema)) + "'\n" +
                        "    AND v.volume_schema = '" + database.escapeStringForDatabase(((AbstractJdbcDatabase) database).getJdbcSchemaName(schema.getSchema().getSchema())) + "'\n" +
                        "GROUP BY v.volume_catalog, v.volume_schema, v.volume_name, v.volume_owner, v.comment\n" +
                        "ORDER BY volume_catalog, volume_schema, volume_name;";
                Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
                // Returns one row per volume because of the GROUP BY, with TAGS holding the
                // collected list.
                List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(sql));

                for (Map<String, ?> row : rs) {
                    // Tags are stored raw here; snapshotObject later converts them to the
                    // comma-separated form.
                    Volume volume = new Volume()
                            .setName((String) row.get("VOLUME_NAME"))
                            .setSchema(schema)
                            .setOwner((String) row.get("VOLUME_OWNER"))
                            .setComment((String) row.get("COMMENT"))
                            .setTags((String) row.get("TAGS"));
                    schema.addDatabaseObject(volume);
                }
            } catch (DatabaseException e) {
                // Rewraps the DatabaseException; other exception types pass through unchanged.
                throw new DatabaseException(e);
            }
        }
    }
}
