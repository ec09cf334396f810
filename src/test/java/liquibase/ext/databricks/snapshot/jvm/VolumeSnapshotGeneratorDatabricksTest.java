/*
 * Checks that the volume generator's addTo lists a schema's volumes with owner, comment and tags,
 * and that snapshotObject rereads one volume's tags. snapshotObject returns null when the volume
 * lacks a name or a schema.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.ext.databricks.StandIn;
import liquibase.ext.databricks.structure.Volume;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.structure.core.Schema;

import org.junit.jupiter.api.Test;

class VolumeSnapshotGeneratorDatabricksTest {

    @Test
    void addToListsTheSchemasVolumesAndSnapshotObjectReadsTheirTags() throws Exception {
        Database database = StandIn.open("volume_snapshots", "files");
        // The volumes are named with catalog and schema, with schema only, and bare; all must land
        // in files.
        StandIn.execute(database,
                "CREATE VOLUME volume_snapshots.files.raw COMMENT 'raw data'",
                "CREATE VOLUME files.tagged",
                "ALTER VOLUME tagged SET TAGS ('env' = 'prod', 'team' = 'data')");
        // Volume has to be a standard type for SnapshotControl to include it.
        assertTrue(DatabaseObjectFactory.getInstance().getStandardTypes().contains(Volume.class));

        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("volume_snapshots", "files"), database, new SnapshotControl(database, Schema.class, Volume.class));
        Schema schema = snapshot.get(new Schema("volume_snapshots", "files"));
        VolumeSnapshotGeneratorDatabricks generator = new VolumeSnapshotGeneratorDatabricks();
        generator.addTo(schema, snapshot);

        List<Volume> volumes = schema.getDatabaseObjects(Volume.class).stream()
                .sorted(Comparator.comparing(Volume::getName)).collect(Collectors.toList());
        // Owner is the connection's user, which is token when none is given. addTo gives the tags
        // as a list of quoted key=value strings, [] when there are none, and gives the comment or
        // null.
        assertEquals(List.of("raw|token|raw data|[]", "tagged|token|null|[\"'env'='prod'\",\"'team'='data'\"]"), volumes.stream()
                .map(v -> v.getName() + "|" + v.getOwner() + "|" + v.getComment() + "|" + v.getTags()).collect(Collectors.toList()));

        // snapshotObject gives the tags as one comma-joined string, and null for a volume without
        // tags.
        assertNull(((Volume) generator.snapshotObject(volumes.get(0), snapshot)).getTags());
        assertEquals("'env'='prod','team'='data'", ((Volume) generator.snapshotObject(volumes.get(1), snapshot)).getTags());
        // A volume missing its schema or its name gives null.
        assertNull(generator.snapshotObject(new Volume().setName("raw"), snapshot));
        assertNull(generator.snapshotObject(new Volume().setSchema(schema), snapshot));
    }
}
