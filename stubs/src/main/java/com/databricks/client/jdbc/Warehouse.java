// Part of the Databricks SQL warehouse stand-in (see Driver): one catalog's in-memory H2 database, the
// translation of Databricks SQL for it, the information_schema views with Databricks' columns, and the
// Databricks commands that H2 has no form for (volumes, functions, table properties, SHOW and DESCRIBE).
package com.databricks.client.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.h2.api.Aggregate;
import org.h2.tools.SimpleResultSet;

public final class Warehouse {

    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final String NAME = "((?:`[^`]+`|\\w+)(?:\\.(?:`[^`]+`|\\w+))*)";
    private static final String TEXT = "'((?:[^'\\\\]|''|\\\\.)*)'";
    private static final Pattern SHOW_TBLPROPERTIES = Pattern.compile("(?is)^SHOW\\s+TBLPROPERTIES\\s+" + NAME + "$");
    private static final Pattern DESCRIBE_TABLE = Pattern.compile("(?is)^DESC(?:RIBE)?\\s+(?:TABLE\\s+)?EXTENDED\\s+" + NAME + "$");
    private static final Pattern SHOW_CREATE_TABLE = Pattern.compile("(?is)^SHOW\\s+CREATE\\s+TABLE\\s+" + NAME + "$");
    private static final Pattern DESCRIBE_FUNCTION = Pattern.compile("(?is)^DESC(?:RIBE)?\\s+FUNCTION\\s+EXTENDED\\s+" + NAME + "$");
    private static final Pattern CREATE_VOLUME = Pattern.compile("(?is)^CREATE\\s+(?:EXTERNAL\\s+)?VOLUME\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + "(?:\\s+COMMENT\\s+" + TEXT + ")?$");
    private static final Pattern DROP_VOLUME = Pattern.compile("(?is)^DROP\\s+VOLUME\\s+(IF\\s+EXISTS\\s+)?" + NAME + "$");
    private static final Pattern ALTER_VOLUME = Pattern.compile("(?is)^ALTER\\s+VOLUME\\s+" + NAME + "\\s+(?:RENAME\\s+TO\\s+" + NAME
            + "|(?:SET\\s+)?OWNER\\s+TO\\s+(`[^`]+`|\\S+)|SET\\s+TAGS\\s*\\((.*)\\)|UNSET\\s+TAGS\\s*\\((.*)\\))$");
    private static final Pattern COMMENT_ON_VOLUME = Pattern.compile("(?is)^COMMENT\\s+ON\\s+VOLUME\\s+" + NAME + "\\s+IS\\s+(?:NULL|" + TEXT + ")$");
    private static final Pattern CREATE_FUNCTION = Pattern.compile("(?is)^CREATE\\s+(OR\\s+REPLACE\\s+)?(?:TEMPORARY\\s+)?FUNCTION\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + "\\s*\\(");
    private static final Pattern CREATE_TABLE = Pattern.compile("(?is)^CREATE\\s+(OR\\s+REPLACE\\s+)?TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + "\\s*\\(");
    private static final Pattern CREATE_VIEW = Pattern.compile("(?is)^CREATE\\s+(OR\\s+REPLACE\\s+)?VIEW\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + "(.*?)\\s+AS\\s+((?:SELECT|WITH|\\().*)$");
    private static final Pattern SET_TBLPROPERTIES = Pattern.compile("(?is)^ALTER\\s+(?:TABLE|VIEW)\\s+" + NAME + "\\s+SET\\s+TBLPROPERTIES\\s*\\((.*)\\)$");
    private static final Pattern ADD_CHECK = Pattern.compile("(?is)^ALTER\\s+TABLE\\s+" + NAME + "\\s+ADD\\s+CONSTRAINT\\s+([`\\w]+)\\s+CHECK\\s*\\((.*)\\)$");
    private static final Pattern DROP_RELATION = Pattern.compile("(?is)^DROP\\s+(?:TABLE|VIEW)\\s+(IF\\s+EXISTS\\s+)?" + NAME + "$");
    private static final Pattern[] COMMANDS = {SHOW_TBLPROPERTIES, DESCRIBE_TABLE, SHOW_CREATE_TABLE, DESCRIBE_FUNCTION, CREATE_VOLUME,
            DROP_VOLUME, ALTER_VOLUME, COMMENT_ON_VOLUME, CREATE_FUNCTION, CREATE_TABLE, CREATE_VIEW, SET_TBLPROPERTIES, ADD_CHECK, DROP_RELATION};
    private static final Pattern PROPERTY = Pattern.compile("(?s)(?:'((?:[^']|'')*)'|([\\w.]+))\\s*=?\\s*'((?:[^']|'')*)'");
    private static final Pattern CHECK = Pattern.compile("(?is)CONSTRAINT\\s+([`\\w]+)\\s+CHECK\\s*\\(");
    private static final Pattern INFORMATION_SCHEMA = Pattern.compile("(?i)(?:(?:\"[^\"]*\"|\\w+)\\.)?(?:\"information_schema\"|information_schema)\\.");
    private static final String HIDDEN_SCHEMAS = "('information_schema', 'dbx_meta', 'dbx_info')";

    private final String catalog;
    private final String user;
    private Connection h2;

    Warehouse(String catalog, String user) {
        this.catalog = catalog;
        this.user = user;
    }

    String catalog() {
        return catalog;
    }

    String user() {
        return user;
    }

    Connection open(String schema) throws SQLException {
        Properties credentials = new Properties();
        credentials.setProperty("user", "sa");
        credentials.setProperty("password", "");
        h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + catalog + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE"
                + ";NON_KEYWORDS=YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,KEY,VALUE,USER", credentials);
        synchronized (READY) {
            if (!READY.contains(catalog)) {
                setUp();
                READY.add(catalog);
            }
        }
        run("CREATE SCHEMA IF NOT EXISTS " + quote(schema));
        run("SET SCHEMA " + quote(schema));
        return h2;
    }

    private void setUp() throws SQLException {
        String cat = "'" + catalog.replace("'", "''") + "'";
        for (String sql : new String[]{
                "CREATE SCHEMA IF NOT EXISTS dbx_meta",
                "CREATE TABLE IF NOT EXISTS dbx_meta.relations(table_schema VARCHAR, table_name VARCHAR, owner VARCHAR, provider VARCHAR,"
                        + " location VARCHAR, options VARCHAR, partitioned_by VARCHAR, clustered_by VARCHAR, view_text VARCHAR,"
                        + " created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (table_schema, table_name))",
                "CREATE TABLE IF NOT EXISTS dbx_meta.tblproperties(ord BIGINT AUTO_INCREMENT PRIMARY KEY, table_schema VARCHAR,"
                        + " table_name VARCHAR, prop_key VARCHAR, prop_value VARCHAR)",
                "CREATE TABLE IF NOT EXISTS dbx_meta.volumes(volume_schema VARCHAR, volume_name VARCHAR, volume_owner VARCHAR,"
                        + " comment VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (volume_schema, volume_name))",
                "CREATE TABLE IF NOT EXISTS dbx_meta.volume_tags(schema_name VARCHAR, volume_name VARCHAR, tag_name VARCHAR,"
                        + " tag_value VARCHAR, PRIMARY KEY (schema_name, volume_name, tag_name))",
                "CREATE TABLE IF NOT EXISTS dbx_meta.routines(routine_schema VARCHAR, routine_name VARCHAR, data_type VARCHAR,"
                        + " full_data_type VARCHAR, routine_body VARCHAR, routine_definition VARCHAR, external_language VARCHAR,"
                        + " comment VARCHAR, owner VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (routine_schema, routine_name))",
                "CREATE TABLE IF NOT EXISTS dbx_meta.parameters(specific_schema VARCHAR, specific_name VARCHAR, ordinal_position INT,"
                        + " parameter_name VARCHAR, data_type VARCHAR, parameter_default VARCHAR, comment VARCHAR)",
                "CREATE AGGREGATE IF NOT EXISTS public.collect_list FOR \"" + CollectList.class.getName() + "\"",
                "CREATE ALIAS IF NOT EXISTS public.dbx_concat FOR \"" + Warehouse.class.getName() + ".concat\"",
                "CREATE ALIAS IF NOT EXISTS public.dbx_type FOR \"" + Warehouse.class.getName() + ".type\"",
                "CREATE SCHEMA IF NOT EXISTS dbx_info",
                "CREATE OR REPLACE VIEW dbx_info.tables AS SELECT t.table_catalog, t.table_schema, t.table_name,"
                        + " CASE WHEN t.table_type = 'VIEW' THEN 'VIEW' WHEN r.location IS NOT NULL THEN 'EXTERNAL' ELSE 'MANAGED' END AS table_type,"
                        + " r.owner AS table_owner,"
                        + " t.remarks AS comment, CASE WHEN t.table_type = 'VIEW' THEN NULL ELSE UPPER(COALESCE(r.provider, 'delta')) END"
                        + " AS data_source_format, r.created AS created, r.created AS last_altered FROM information_schema.tables t"
                        + " LEFT JOIN dbx_meta.relations r ON r.table_schema = t.table_schema AND r.table_name = t.table_name"
                        + " WHERE t.table_schema NOT IN " + HIDDEN_SCHEMAS,
                "CREATE OR REPLACE VIEW dbx_info.columns AS SELECT table_catalog, table_schema, table_name, column_name, ordinal_position,"
                        + " is_nullable, public.dbx_type(data_type, numeric_precision, numeric_scale) AS data_type,"
                        + " public.dbx_type(data_type, numeric_precision, numeric_scale) AS full_data_type, remarks AS comment, column_default"
                        + " FROM information_schema.columns WHERE table_schema NOT IN " + HIDDEN_SCHEMAS,
                "CREATE OR REPLACE VIEW dbx_info.views AS SELECT v.table_catalog, v.table_schema, v.table_name,"
                        + " COALESCE(r.view_text, v.view_definition) AS view_definition FROM information_schema.views v"
                        + " LEFT JOIN dbx_meta.relations r ON r.table_schema = v.table_schema AND r.table_name = v.table_name"
                        + " WHERE v.table_schema NOT IN " + HIDDEN_SCHEMAS,
                "CREATE OR REPLACE VIEW dbx_info.table_constraints AS SELECT constraint_catalog, constraint_schema, constraint_name,"
                        + " table_catalog, table_schema, table_name, constraint_type, enforced FROM information_schema.table_constraints",
                "CREATE OR REPLACE VIEW dbx_info.constraint_column_usage AS SELECT constraint_catalog, constraint_schema, constraint_name,"
                        + " table_catalog, table_schema, table_name, column_name FROM information_schema.key_column_usage",
                "CREATE OR REPLACE VIEW dbx_info.key_column_usage AS SELECT constraint_catalog, constraint_schema, constraint_name,"
                        + " table_catalog, table_schema, table_name, column_name, ordinal_position, position_in_unique_constraint"
                        + " FROM information_schema.key_column_usage",
                "CREATE OR REPLACE VIEW dbx_info.referential_constraints AS SELECT constraint_catalog, constraint_schema, constraint_name,"
                        + " unique_constraint_catalog, unique_constraint_schema, unique_constraint_name, update_rule, delete_rule"
                        + " FROM information_schema.referential_constraints",
                "CREATE OR REPLACE VIEW dbx_info.routines AS SELECT " + cat + " AS specific_catalog, routine_schema AS specific_schema,"
                        + " routine_name AS specific_name, " + cat + " AS routine_catalog, routine_schema, routine_name,"
                        + " 'FUNCTION' AS routine_type, data_type, full_data_type, routine_body, routine_definition, external_language,"
                        + " comment, owner AS routine_owner, created FROM dbx_meta.routines",
                "CREATE OR REPLACE VIEW dbx_info.parameters AS SELECT " + cat + " AS specific_catalog, specific_schema, specific_name,"
                        + " ordinal_position, parameter_name, data_type, data_type AS full_data_type, parameter_default, comment"
                        + " FROM dbx_meta.parameters",
                "CREATE OR REPLACE VIEW dbx_info.volumes AS SELECT " + cat + " AS volume_catalog, volume_schema, volume_name,"
                        + " 'MANAGED' AS volume_type, volume_owner, comment, created FROM dbx_meta.volumes",
                "CREATE OR REPLACE VIEW dbx_info.volume_tags AS SELECT " + cat + " AS catalog_name, schema_name, volume_name, tag_name,"
                        + " tag_value FROM dbx_meta.volume_tags"}) {
            run(sql);
        }
    }

    // ---- translation of Databricks SQL for H2

    /**
     * Back-quoted identifiers become quoted lower-case ones, double-quoted strings become string
     * literals, information_schema becomes the views above, and concat, collect_list, STRING and
     * the trailing ';' take their H2 forms.
     */
    String translate(String sql) {
        List<String> literals = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        String text = strip(sql);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = closing(text, i);
                String body = text.substring(i + 1, end);
                if (c == '`') {
                    out.append(quote(body.replace("``", "`").toLowerCase()));
                } else {
                    literals.add("'" + (c == '"' ? body.replace("\\\"", "\"").replace("'", "''") : body.replace("\\'", "''")) + "'");
                    out.append('\u0000').append(literals.size() - 1).append('\u0000');
                }
                i = end;
            } else {
                out.append(c);
            }
        }
        String code = INFORMATION_SCHEMA.matcher(out).replaceAll("dbx_info.")
                .replaceAll("(?i)\\bconcat\\s*\\(", "public.dbx_concat(")
                .replaceAll("(?i)\\bcollect_list\\s*\\(", "public.collect_list(")
                .replaceAll("(?i)\\bSTRING\\b", "VARCHAR")
                .replaceAll("(?i)(?<![\\w\"])default(?=\\s*\\.)|(?<=\\.)default\\b", "\"default\"");
        Matcher placeholder = Pattern.compile("\u0000(\\d+)\u0000").matcher(code);
        return placeholder.replaceAll(match -> Matcher.quoteReplacement(literals.get(Integer.parseInt(match.group(1)))));
    }

    private static String strip(String sql) {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    /** The index of the quote that closes the one at start. */
    private static int closing(String text, int start) {
        char quote = text.charAt(start);
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quote != '`') {
                i++;
            } else if (c == quote) {
                if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    i++;
                } else {
                    return i;
                }
            }
        }
        return text.length() - 1;
    }

    /** The index of the parenthesis that closes the one at start. */
    private static int matching(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = closing(text, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unbalanced parentheses in " + text);
    }

    /** The parts of a list separated by commas outside parentheses and quotes. */
    private static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = closing(list, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(list.substring(from, i).trim());
                from = i + 1;
            }
        }
        if (!list.substring(from).isBlank()) {
            parts.add(list.substring(from).trim());
        }
        return parts;
    }

    // ---- Databricks commands

    boolean isCommand(String sql) {
        String text = strip(sql);
        for (Pattern command : COMMANDS) {
            if (command.matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    /** Carries out a Databricks command: its rows, or null for one that changes something. */
    ResultSet command(String sql) throws SQLException {
        String text = strip(sql);
        Matcher m;
        if ((m = SHOW_TBLPROPERTIES.matcher(text)).find()) {
            Name name = relation(m.group(1));
            return rows(new String[]{"key", "value"}, query("SELECT prop_key, prop_value FROM dbx_meta.tblproperties"
                    + " WHERE table_schema = ? AND table_name = ? ORDER BY ord", name.schema, name.name));
        }
        if ((m = DESCRIBE_TABLE.matcher(text)).find()) {
            return describeTable(relation(m.group(1)));
        }
        if ((m = SHOW_CREATE_TABLE.matcher(text)).find()) {
            return rows(new String[]{"createtab_stmt"}, List.<Object[]>of(new Object[]{showCreateTable(relation(m.group(1)))}));
        }
        if ((m = DESCRIBE_FUNCTION.matcher(text)).find()) {
            return describeFunction(name(m.group(1)));
        }
        if ((m = CREATE_VOLUME.matcher(text)).find()) {
            Name name = name(m.group(2));
            if (volumeExists(name)) {
                if (m.group(1) == null) {
                    throw new SQLException("[VOLUME_ALREADY_EXISTS] Volume " + name + " already exists", "42000");
                }
                return null;
            }
            update("INSERT INTO dbx_meta.volumes(volume_schema, volume_name, volume_owner, comment) VALUES (?, ?, ?, ?)",
                    name.schema, name.name, user, unescape(m.group(3)));
            return null;
        }
        if ((m = DROP_VOLUME.matcher(text)).find()) {
            Name name = name(m.group(2));
            if (!volumeExists(name) && m.group(1) == null) {
                throw new SQLException("[VOLUME_NOT_FOUND] Volume " + name + " cannot be found", "42000");
            }
            update("DELETE FROM dbx_meta.volume_tags WHERE schema_name = ? AND volume_name = ?", name.schema, name.name);
            update("DELETE FROM dbx_meta.volumes WHERE volume_schema = ? AND volume_name = ?", name.schema, name.name);
            return null;
        }
        if ((m = ALTER_VOLUME.matcher(text)).find()) {
            alterVolume(m);
            return null;
        }
        if ((m = COMMENT_ON_VOLUME.matcher(text)).find()) {
            Name name = existingVolume(m.group(1));
            update("UPDATE dbx_meta.volumes SET comment = ? WHERE volume_schema = ? AND volume_name = ?",
                    unescape(m.group(2)), name.schema, name.name);
            return null;
        }
        if ((m = CREATE_FUNCTION.matcher(text)).find()) {
            createFunction(m, text);
            return null;
        }
        if ((m = CREATE_TABLE.matcher(text)).find()) {
            createTable(m, text);
            return null;
        }
        if ((m = CREATE_VIEW.matcher(text)).find()) {
            Name name = name(m.group(3));
            run("CREATE " + (m.group(1) != null ? "OR REPLACE " : "") + "VIEW " + (m.group(2) != null ? "IF NOT EXISTS " : "")
                    + name.quoted() + " AS " + translate(m.group(5)));
            relationCreated(name, null, null, null, null, null, m.group(5).trim(), clauses(m.group(4)));
            return null;
        }
        if ((m = SET_TBLPROPERTIES.matcher(text)).find()) {
            Name name = relation(m.group(1));
            setProperties(name, properties(m.group(2)));
            return null;
        }
        if ((m = ADD_CHECK.matcher(text)).find()) {
            Name name = relation(m.group(1));
            run(translate(text));
            setProperties(name, Map.of("delta.constraints." + unquote(m.group(2)), m.group(3).trim()));
            return null;
        }
        m = DROP_RELATION.matcher(text);
        m.find();
        Name name = name(m.group(2));
        run(translate(text));
        dropMetadata(name);
        return null;
    }

    private void alterVolume(Matcher m) throws SQLException {
        Name name = existingVolume(m.group(1));
        if (m.group(2) != null) {
            Name renamed = name(m.group(2));
            update("UPDATE dbx_meta.volumes SET volume_name = ? WHERE volume_schema = ? AND volume_name = ?", renamed.name, name.schema, name.name);
            update("UPDATE dbx_meta.volume_tags SET volume_name = ? WHERE schema_name = ? AND volume_name = ?", renamed.name, name.schema, name.name);
        } else if (m.group(3) != null) {
            update("UPDATE dbx_meta.volumes SET volume_owner = ? WHERE volume_schema = ? AND volume_name = ?",
                    m.group(3).replace("`", ""), name.schema, name.name);
        } else if (m.group(4) != null) {
            for (Map.Entry<String, String> tag : properties(m.group(4)).entrySet()) {
                update("MERGE INTO dbx_meta.volume_tags(schema_name, volume_name, tag_name, tag_value) VALUES (?, ?, ?, ?)",
                        name.schema, name.name, tag.getKey(), tag.getValue());
            }
        } else {
            for (String tag : split(m.group(5))) {
                update("DELETE FROM dbx_meta.volume_tags WHERE schema_name = ? AND volume_name = ? AND tag_name = ?",
                        name.schema, name.name, unquote(tag));
            }
        }
    }

    private void createTable(Matcher m, String text) throws SQLException {
        Name name = name(m.group(3));
        int close = matching(text, m.end() - 1);
        String columns = text.substring(m.end(), close);
        Map<String, String> clauses = clauses(text.substring(close + 1));
        if (m.group(1) != null) {
            run("DROP TABLE IF EXISTS " + name.quoted());
            dropMetadata(name);
        } else if (m.group(2) != null && exists(name)) {
            return;
        }
        run("CREATE TABLE " + name.quoted() + " (" + translate(columns) + ")");
        Map<String, String> properties = new LinkedHashMap<>();
        String provider = clauses.getOrDefault("USING", "delta").toLowerCase();
        if (provider.equals("delta")) {
            properties.put("delta.minReaderVersion", "1");
            properties.put("delta.minWriterVersion", "2");
        }
        String clustered = names(clauses.get("CLUSTER BY"));
        if (clustered != null) {
            properties.put("clusteringColumns", Pattern.compile(",").splitAsStream(clustered)
                    .map(column -> "[\"" + column + "\"]").collect(Collectors.joining(",", "[", "]")));
        }
        Matcher check = CHECK.matcher(columns);
        while (check.find()) {
            int end = matching(columns, check.end() - 1);
            properties.put("delta.constraints." + unquote(check.group(1)), columns.substring(check.end(), end).trim());
        }
        properties.putAll(clauses.containsKey("TBLPROPERTIES") ? properties(clauses.get("TBLPROPERTIES")) : Map.of());
        clauses.put("TBLPROPERTIES", properties.entrySet().stream()
                .map(e -> "'" + e.getKey() + "'='" + e.getValue().replace("'", "''") + "'").collect(Collectors.joining(",")));
        relationCreated(name, provider, unescape(clauses.get("LOCATION")), clauses.get("OPTIONS"), names(clauses.get("PARTITIONED BY")),
                clustered, null, clauses);
    }

    /** The clauses after a table's columns or before a view's query, by keyword. */
    private static Map<String, String> clauses(String rest) {
        Map<String, String> clauses = new LinkedHashMap<>();
        Matcher keyword = Pattern.compile("(?is)\\G\\s*(USING|PARTITIONED\\s+BY|CLUSTER\\s+BY|LOCATION|OPTIONS|COMMENT|TBLPROPERTIES)\\s*").matcher(rest);
        int at = 0;
        while (keyword.find(at)) {
            String key = keyword.group(1).toUpperCase().replaceAll("\\s+", " ");
            int start = keyword.end();
            int end;
            if (rest.charAt(start) == '(') {
                end = matching(rest, start);
                clauses.put(key, rest.substring(start + 1, end));
            } else if (rest.charAt(start) == '\'') {
                end = closing(rest, start);
                clauses.put(key, rest.substring(start + 1, end));
            } else {
                Matcher word = Pattern.compile("\\w+").matcher(rest).region(start, rest.length());
                word.lookingAt();
                end = word.end() - 1;
                clauses.put(key, word.group());
            }
            at = end + 1;
        }
        return clauses;
    }

    private void relationCreated(Name name, String provider, String location, String options, String partitionedBy,
            String clusteredBy, String viewText, Map<String, String> clauses) throws SQLException {
        update("MERGE INTO dbx_meta.relations(table_schema, table_name, owner, provider, location, options, partitioned_by,"
                        + " clustered_by, view_text) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", name.schema, name.name, user, provider, location,
                options == null ? null : properties(options).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                        .collect(Collectors.joining(", ")), partitionedBy, clusteredBy, viewText);
        if (clauses.containsKey("COMMENT")) {
            run("COMMENT ON " + (viewText == null ? "TABLE " : "VIEW ") + name.quoted() + " IS '" + clauses.get("COMMENT").replace("\\'", "''") + "'");
        }
        if (clauses.containsKey("TBLPROPERTIES")) {
            setProperties(name, properties(clauses.get("TBLPROPERTIES")));
        }
    }

    private void setProperties(Name name, Map<String, String> properties) throws SQLException {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            update("DELETE FROM dbx_meta.tblproperties WHERE table_schema = ? AND table_name = ? AND prop_key = ?",
                    name.schema, name.name, property.getKey());
            update("INSERT INTO dbx_meta.tblproperties(table_schema, table_name, prop_key, prop_value) VALUES (?, ?, ?, ?)",
                    name.schema, name.name, property.getKey(), property.getValue());
        }
    }

    private void dropMetadata(Name name) throws SQLException {
        update("DELETE FROM dbx_meta.relations WHERE table_schema = ? AND table_name = ?", name.schema, name.name);
        update("DELETE FROM dbx_meta.tblproperties WHERE table_schema = ? AND table_name = ?", name.schema, name.name);
    }

    /** 'key'='value' pairs (or key 'value', key='value'), in order. */
    private static Map<String, String> properties(String list) {
        Map<String, String> properties = new LinkedHashMap<>();
        Matcher property = PROPERTY.matcher(list);
        while (property.find()) {
            String key = property.group(1) != null ? property.group(1).replace("''", "'") : property.group(2);
            properties.put(key, property.group(3).replace("''", "'"));
        }
        return properties;
    }

    /** A column list, (a, `b`), as a,b. */
    private static String names(String list) {
        return list == null ? null : split(list).stream().map(column -> unquote(column.split("\\s+")[0])).collect(Collectors.joining(","));
    }

    private ResultSet describeTable(Name name) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        Map<String, String[]> columns = new LinkedHashMap<>();
        for (Object[] column : query("SELECT column_name, data_type, comment FROM dbx_info.columns WHERE table_schema = ?"
                + " AND table_name = ? ORDER BY ordinal_position", name.schema, name.name)) {
            rows.add(column);
            columns.put((String) column[0], new String[]{(String) column[1], (String) column[2]});
        }
        Object[] relation = relationRow(name);
        String partitionedBy = relation == null ? null : (String) relation[4];
        if (partitionedBy != null) {
            rows.add(new Object[]{"# Partition Information", "", ""});
            rows.add(new Object[]{"# col_name", "data_type", "comment"});
            for (String column : partitionedBy.split(",")) {
                rows.add(new Object[]{column, columns.get(column)[0], columns.get(column)[1]});
            }
        }
        rows.add(new Object[]{"", "", ""});
        rows.add(new Object[]{"# Detailed Table Information", "", ""});
        rows.add(new Object[]{"Catalog", catalog, ""});
        rows.add(new Object[]{"Database", name.schema, ""});
        rows.add(new Object[]{"Table", name.name, ""});
        if (relation != null) {
            rows.add(new Object[]{"Owner", relation[0], ""});
            rows.add(new Object[]{"Created Time", String.valueOf(relation[7]), ""});
            rows.add(new Object[]{"Type", relation[6] != null ? "VIEW" : relation[2] != null ? "EXTERNAL" : "MANAGED", ""});
            rows.add(new Object[]{"Provider", relation[1], ""});
        }
        String comment = (String) query("SELECT remarks FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                name.schema, name.name).get(0)[0];
        if (comment != null) {
            rows.add(new Object[]{"Comment", comment, ""});
        }
        if (relation != null && relation[2] != null) {
            rows.add(new Object[]{"Location", relation[2], ""});
        }
        if (relation != null && relation[3] != null) {
            rows.add(new Object[]{"Storage Properties", "[" + relation[3] + "]", ""});
        }
        String properties = query("SELECT prop_key, prop_value FROM dbx_meta.tblproperties WHERE table_schema = ? AND table_name = ?"
                + " ORDER BY ord", name.schema, name.name).stream().map(p -> p[0] + "=" + p[1]).collect(Collectors.joining(","));
        if (!properties.isEmpty()) {
            rows.add(new Object[]{"Table Properties", "[" + properties + "]", ""});
        }
        return rows(new String[]{"col_name", "data_type", "comment"}, rows);
    }

    private String showCreateTable(Name name) throws SQLException {
        Object[] relation = relationRow(name);
        String qualified = catalog + "." + name.schema + "." + name.name;
        if (relation != null && relation[6] != null) {
            return "CREATE VIEW " + qualified + " AS " + relation[6];
        }
        List<String> lines = new ArrayList<>();
        for (Object[] column : query("SELECT column_name, data_type, is_nullable, column_default, comment FROM dbx_info.columns"
                + " WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", name.schema, name.name)) {
            lines.add("  " + column[0] + " " + column[1] + ("NO".equals(column[2]) ? " NOT NULL" : "")
                    + (column[3] != null ? " DEFAULT " + column[3] : "")
                    + (column[4] != null ? " COMMENT '" + column[4].toString().replace("'", "\\'") + "'" : ""));
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(qualified).append(" (\n").append(String.join(",\n", lines)).append(")\n");
        if (relation != null) {
            ddl.append("USING ").append(relation[1]).append('\n');
            ddl.append(relation[4] != null ? "PARTITIONED BY (" + relation[4] + ")\n" : "");
            ddl.append(relation[5] != null ? "CLUSTER BY (" + relation[5] + ")\n" : "");
            ddl.append(relation[2] != null ? "LOCATION '" + relation[2] + "'\n" : "");
        }
        String properties = query("SELECT prop_key, prop_value FROM dbx_meta.tblproperties WHERE table_schema = ? AND table_name = ?"
                + " AND prop_key <> 'clusteringColumns' ORDER BY ord", name.schema, name.name).stream()
                .map(p -> "  '" + p[0] + "' = '" + p[1] + "'").collect(Collectors.joining(",\n"));
        return ddl.append(properties.isEmpty() ? "" : "TBLPROPERTIES (\n" + properties + ")\n").toString();
    }

    private void createFunction(Matcher m, String text) throws SQLException {
        Name name = name(m.group(3));
        int close = matching(text, m.end() - 1);
        List<String> parameters = split(text.substring(m.end(), close));
        Matcher returns = Pattern.compile("(?is)^\\s*RETURNS\\s+(TABLE\\s*\\()?").matcher(text.substring(close + 1));
        if (!returns.find()) {
            throw new SQLException("[PARSE_SYNTAX_ERROR] RETURNS expected in " + text, "42601");
        }
        int at = close + 1 + returns.end();
        String returnType;
        String fullType;
        if (returns.group(1) != null) {
            int end = matching(text, at - 1);
            returnType = "TABLE";
            fullType = "(" + text.substring(at, end).trim() + ")";
            at = end + 1;
        } else {
            Matcher type = Pattern.compile("(?is)(.+?)(?=\\s+(?:LANGUAGE|COMMENT|RETURN|AS|DETERMINISTIC|NOT|CONTAINS|READS|SQL)\\b)").matcher(text).region(at, text.length());
            type.lookingAt();
            returnType = type.group(1).trim().toUpperCase();
            fullType = returnType;
            at = type.end();
        }
        String options = text.substring(at);
        Matcher body = Pattern.compile("(?is)\\s(?:RETURN\\s+(.*)|AS\\s+\\$\\$(.*)\\$\\$\\s*)$").matcher(options);
        if (!body.find()) {
            throw new SQLException("[PARSE_SYNTAX_ERROR] RETURN or AS $$ ... $$ expected in " + text, "42601");
        }
        Matcher language = Pattern.compile("(?is)\\bLANGUAGE\\s+(\\w+)").matcher(options.substring(0, body.start()));
        Matcher comment = Pattern.compile("(?is)\\bCOMMENT\\s+" + TEXT).matcher(options.substring(0, body.start()));
        String lang = language.find() ? language.group(1).toUpperCase() : "SQL";
        if (exists("SELECT 1 FROM dbx_meta.routines WHERE routine_schema = ? AND routine_name = ?", name.schema, name.name)) {
            if (m.group(2) != null) {
                return;
            }
            if (m.group(1) == null) {
                throw new SQLException("[ROUTINE_ALREADY_EXISTS] Function " + name + " already exists", "42723");
            }
        }
        update("DELETE FROM dbx_meta.parameters WHERE specific_schema = ? AND specific_name = ?", name.schema, name.name);
        update("MERGE INTO dbx_meta.routines(routine_schema, routine_name, data_type, full_data_type, routine_body, routine_definition,"
                        + " external_language, comment, owner) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", name.schema, name.name, returnType, fullType,
                lang.equals("SQL") ? "SQL" : "EXTERNAL", (body.group(1) != null ? body.group(1) : body.group(2)).trim(),
                lang.equals("SQL") ? null : lang, comment.find() ? unescape(comment.group(1)) : null, user);
        Pattern parameter = Pattern.compile("(?is)^([`\\w]+)\\s+(.+?)(?:\\s+DEFAULT\\s+(.+?))?(?:\\s+COMMENT\\s+" + TEXT + ")?$");
        for (int i = 0; i < parameters.size(); i++) {
            Matcher p = parameter.matcher(parameters.get(i));
            p.find();
            update("INSERT INTO dbx_meta.parameters VALUES (?, ?, ?, ?, ?, ?, ?)", name.schema, name.name, i + 1, unquote(p.group(1)),
                    p.group(2).toUpperCase(), p.group(3), unescape(p.group(4)));
        }
    }

    private ResultSet describeFunction(Name name) throws SQLException {
        List<Object[]> routine = query("SELECT data_type, full_data_type, external_language, comment, routine_definition"
                + " FROM dbx_meta.routines WHERE routine_schema = ? AND routine_name = ?", name.schema, name.name);
        if (routine.isEmpty()) {
            throw new SQLException("[ROUTINE_NOT_FOUND] The function " + name + " cannot be found", "42883");
        }
        Object[] function = routine.get(0);
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"Function:    " + catalog + "." + name.schema + "." + name.name});
        rows.add(new Object[]{"Type:        " + ("TABLE".equals(function[0]) ? "TABLE" : "SCALAR")});
        List<Object[]> parameters = query("SELECT parameter_name, data_type, parameter_default, comment FROM dbx_meta.parameters"
                + " WHERE specific_schema = ? AND specific_name = ? ORDER BY ordinal_position", name.schema, name.name);
        for (int i = 0; i < Math.max(1, parameters.size()); i++) {
            String parameter = parameters.isEmpty() ? "()" : parameters.get(i)[0] + " " + parameters.get(i)[1]
                    + (parameters.get(i)[2] != null ? " DEFAULT " + parameters.get(i)[2] : "")
                    + (parameters.get(i)[3] != null ? " '" + parameters.get(i)[3] + "'" : "");
            rows.add(new Object[]{(i == 0 ? "Input:       " : "             ") + parameter});
        }
        String returns = (String) function[1];
        rows.add(new Object[]{"Returns:     " + ("TABLE".equals(function[0]) ? returns.substring(1, returns.length() - 1) : returns)});
        rows.add(new Object[]{"Language:    " + (function[2] != null ? function[2] : "SQL")});
        if (function[3] != null) {
            rows.add(new Object[]{"Comment:     " + function[3]});
        }
        rows.add(new Object[]{"Owner:       " + user});
        rows.add(new Object[]{"Body:        " + function[4]});
        return rows(new String[]{"function_desc"}, rows);
    }

    // ---- helpers

    /** A name as written, lower case, in the connection's current schema when it has one part. */
    private Name name(String written) throws SQLException {
        List<String> parts = new ArrayList<>();
        for (String part : written.split("\\.(?=(?:[^`]*`[^`]*`)*[^`]*$)")) {
            parts.add(unquote(part).toLowerCase());
        }
        String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : h2.getSchema();
        return new Name(schema, parts.get(parts.size() - 1));
    }

    private Name relation(String written) throws SQLException {
        Name name = name(written);
        if (!exists(name)) {
            throw new SQLException("[TABLE_OR_VIEW_NOT_FOUND] The table or view " + name + " cannot be found", "42P01");
        }
        return name;
    }

    private boolean exists(Name name) throws SQLException {
        return exists("SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = ?", name.schema, name.name);
    }

    private boolean volumeExists(Name name) throws SQLException {
        return exists("SELECT 1 FROM dbx_meta.volumes WHERE volume_schema = ? AND volume_name = ?", name.schema, name.name);
    }

    private Name existingVolume(String written) throws SQLException {
        Name name = name(written);
        if (!volumeExists(name)) {
            throw new SQLException("[VOLUME_NOT_FOUND] Volume " + name + " cannot be found", "42000");
        }
        return name;
    }

    /** owner, provider, location, options, partitioned_by, clustered_by, view_text, created; null when not recorded. */
    private Object[] relationRow(Name name) throws SQLException {
        List<Object[]> rows = query("SELECT owner, provider, location, options, partitioned_by, clustered_by, view_text, created"
                + " FROM dbx_meta.relations WHERE table_schema = ? AND table_name = ?", name.schema, name.name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String unquote(String name) {
        String trimmed = name.trim();
        return trimmed.replaceAll("^[`'\"]|[`'\"]$", "");
    }

    private static String unescape(String text) {
        return text == null ? null : text.replace("''", "'").replace("\\'", "'");
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private void run(String sql) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            statement.execute(sql);
        }
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }

    private boolean exists(String sql, Object... values) throws SQLException {
        return !query(sql, values).isEmpty();
    }

    private List<Object[]> query(String sql, Object... values) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, values); ResultSet result = statement.executeQuery()) {
            int count = result.getMetaData().getColumnCount();
            while (result.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = result.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = h2.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private static ResultSet rows(String[] columns, List<Object[]> rows) {
        SimpleResultSet result = new SimpleResultSet();
        for (String column : columns) {
            result.addColumn(column, Types.VARCHAR, Integer.MAX_VALUE, 0);
        }
        for (Object[] row : rows) {
            result.addRow(row);
        }
        return result;
    }

    private record Name(String schema, String name) {
        String quoted() {
            return quote(schema) + "." + quote(name);
        }

        @Override
        public String toString() {
            return "`" + schema + "`.`" + name + "`";
        }
    }

    // ---- functions that H2 calls

    /** Databricks' concat: null when any part is null. */
    public static String concat(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                return null;
            }
            joined.append(part);
        }
        return joined.toString();
    }

    /** An H2 column type under its Databricks name. */
    public static String type(String h2Type, Integer precision, Integer scale) {
        return switch (h2Type.toUpperCase()) {
            case "CHARACTER VARYING", "CHARACTER", "CHARACTER LARGE OBJECT" -> "STRING";
            case "INTEGER" -> "INT";
            case "DOUBLE PRECISION" -> "DOUBLE";
            case "REAL" -> "FLOAT";
            case "NUMERIC", "DECIMAL" -> "DECIMAL(" + precision + "," + scale + ")";
            case "TIMESTAMP WITH TIME ZONE" -> "TIMESTAMP";
            case "TIMESTAMP" -> "TIMESTAMP_NTZ";
            case "BINARY VARYING", "BINARY LARGE OBJECT" -> "BINARY";
            default -> h2Type.toUpperCase();
        };
    }

    /** Databricks' collect_list, as its JDBC driver renders the array: ["a","b"], [] when empty. */
    public static class CollectList implements Aggregate {
        private final List<Object> values = new ArrayList<>();

        @Override
        public int getInternalType(int[] inputTypes) {
            return org.h2.value.Value.VARCHAR;
        }

        @Override
        public void add(Object value) {
            if (value != null) {
                values.add(value);
            }
        }

        @Override
        public Object getResult() {
            return values.stream().map(v -> "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                    .collect(Collectors.joining(",", "[", "]"));
        }
    }
}
