/*
 * Checks the volume changes without opening a connection. It parses the XML changelog from the
 * classpath and renders each change's SQL for a bare DatabricksDatabase, renders the SQL for the
 * rollback of createVolume, and validates changes on Databricks and on H2 to compare the errors
 * each gives.
 */
package liquibase.ext.databricks.change.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.core.H2Database;
import liquibase.ext.databricks.change.mapping.volume.ChangeComment;
import liquibase.ext.databricks.change.mapping.volume.SetTags;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;

import org.junit.jupiter.api.Test;

class VolumeChangesTest {

    private final DatabricksDatabase databricks = new DatabricksDatabase();

    /**
     * Joins every SQL string the generators return for one change with "; ", so each change
     * becomes exactly one entry in the list compared below.
     */
    private String sql(Change change) {
        return java.util.Arrays.stream(SqlGeneratorFactory.getInstance().generateSql(change, databricks))
                .map(Sql::toSql).collect(Collectors.joining("; "));
    }

    @Test
    void xmlChangelogInTheNamespaceGivesVolumeSql() throws Exception {
        ResourceAccessor resources = new ClassLoaderResourceAccessor();
        DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser("volume-changelog.xml", resources)
                .parse("volume-changelog.xml", new ChangeLogParameters(), resources);
        // Reads only the first changeset and maps its changes in changelog order, one SQL string
        // per change.
        List<String> sql = changeLog.getChangeSets().get(0).getChanges().stream().map(this::sql).collect(Collectors.toList());

        // The single quote inside the comment text comes out doubled, and the last two changes
        // both render as COMMENT ... IS NULL.
        assertEquals(List.of(
                "CREATE VOLUME IF NOT EXISTS main.sales.raw_files COMMENT 'Raw ''landing'' files'",
                "DROP VOLUME IF EXISTS main.sales.old_files",
                "ALTER VOLUME main.sales.raw_files RENAME TO landing",
                "ALTER VOLUME main.sales.landing SET OWNER TO data_team",
                "ALTER VOLUME main.sales.landing SET TAGS ('env'='prod','team'='data')",
                "ALTER VOLUME main.sales.landing UNSET TAGS ('env')",
                "COMMENT ON VOLUME main.sales.landing IS 'Landing zone'",
                "COMMENT ON VOLUME main.sales.landing IS NULL",
                "COMMENT ON VOLUME main.sales.landing IS NULL"), sql);
    }

    @Test
    void createVolumeRollsBackToDropVolume() throws Exception {
        CreateVolumeDatabricks create = new CreateVolumeDatabricks();
        create.setCatalogName("main");
        create.setSchemaName("sales");
        create.setVolumeName("raw_files");

        // With ifNotExists left unset, the first rollback statement is a plain DROP VOLUME with no
        // IF EXISTS, naming the volume by all three parts.
        assertEquals("DROP VOLUME main.sales.raw_files",
                SqlGeneratorFactory.getInstance().generateSql(create.generateRollbackStatements(databricks), databricks)[0].toSql());
    }

    @Test
    void validationKeepsTheLicenceWallOnDatabricksAndCountsAlterations() {
        CreateVolumeDatabricks create = new CreateVolumeDatabricks();
        create.setVolumeName("raw_files");
        // Validated against Databricks, the create gives exactly one error, and its text names
        // both createVolume and the licence.
        List<String> licence = create.validate(databricks).getErrorMessages();
        assertEquals(1, licence.size());
        assertTrue(licence.get(0).contains("createVolume") && licence.get(0).contains("licence"), licence.get(0));

        AlterVolumeDatabricks alter = new AlterVolumeDatabricks();
        alter.setVolumeName("raw_files");
        // On H2, an alteration with nothing set gives this single message and no others.
        assertEquals(List.of("Nothing is set to change. Please verify syntax"), alter.validate(new H2Database()).getErrorMessages());

        alter.setSetTags(new SetTags());
        alter.setChangeComment(new ChangeComment());
        // With two alterations set at once there is still one error, and its text starts with the
        // message about renaming.
        List<String> two = alter.validate(new H2Database()).getErrorMessages();
        assertEquals(1, two.size());
        assertTrue(two.get(0).startsWith("Databricks doesn't support renaming volume"), two.get(0));
    }
}
