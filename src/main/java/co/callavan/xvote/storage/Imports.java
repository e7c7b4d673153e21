/*
 * Reads vote totals left by two other vote plugins under a server's plugins folder and returns
 * them as a Found holding one Imported record per player. For the first plugin, its config.yml is
 * loaded with Bukkit's YamlConfiguration, which decides between a JSON votes file parsed with Gson
 * and a MySQL table read over JDBC. For the second, a Users.db SQLite file is opened over JDBC,
 * and the needed columns of its user table are found by name. The uuid and number helpers turn bad
 * values into null or 0, so those rows are skipped and the import carries on. Broken files and
 * driver or SQL errors are rethrown as IOException with a readable message, and no state is kept
 * between calls.
 */
package co.callavan.xvote.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings vote counts across from another vote plugin's plugins/&lt;name&gt; folder, read without needing the plugin itself there. Nothing is written to the other plugin's files.
 */
public final class Imports {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private Imports() {
    }

    /**
     * One player's imported vote total, with their last known name and last vote time in epoch millis (0 when unknown).
     */
    public record Imported(UUID id, String name, int total, long lastVote) {
    }

    /**
     * The {@link #source plugin} read, {@link #from where} it was read from, and the {@link #players players} found.
     */
    public record Found(String source, String from, List<Imported> players) {
    }

    /**
     * Reads SuperbVote's counts from its JSON file or MySQL table, as its config.yml says.
     */
    public static Found superbVote(Path plugins) throws IOException {
        Path directory = plugins.resolve("SuperbVote");

        Path file = directory.resolve("config.yml");
        YamlConfiguration config = new YamlConfiguration();
        // A missing config.yml leaves the config empty, so every lookup below falls back to its
        // default, which means JSON storage in votes.json.
        if (Files.isRegularFile(file)) {
            try {
                config.load(file.toFile());
            } catch (InvalidConfigurationException exception) {
                throw new IOException("SuperbVote's config.yml isn't valid YAML: " + exception.getMessage(), exception);
            }
        }

        // Only "mysql", in any letter case, selects the table; any other value, or no value, reads
        // the JSON file.
        if (config.getString("storage.database", "json").equalsIgnoreCase("mysql")) {
            return superbVoteMysql(config);
        }

        String name = config.getString("storage.json.file", "votes.json");
        // The configured name is resolved inside the plugin folder, and relativize turns it back
        // into a relative path for the messages; with the default, that path ends in votes.json.
        Path votes = directory.resolve(name);
        if (!Files.isRegularFile(votes)) {
            throw new IOException("there's no plugins/SuperbVote/" + directory.relativize(votes) + ".");
        }
        return new Found("SuperbVote", "plugins/SuperbVote/" + directory.relativize(votes),
                superbVoteJson(Files.readString(votes)));
    }

    /**
     * SuperbVote's votes.json: a map of uuid to either a bare count, or an object with "votes", "lastKnownUsername" and "lastVoted", optionally wrapped in "records".
     */
    static List<Imported> superbVoteJson(String json) throws IOException {
        List<Imported> players = new ArrayList<>();
        try {
            // A root that isn't an object makes getAsJsonObject throw, and bad numbers or syntax
            // also throw RuntimeExceptions; the catch below turns all of these into IOException.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // With a "records" key, the uuid map sits inside it; otherwise the root itself is the
            // map.
            JsonObject records = root.has("records") ? root.getAsJsonObject("records") : root;

            for (Map.Entry<String, JsonElement> entry : records.entrySet()) {
                // Keys that aren't UUIDs are skipped without an error.
                UUID id = uuid(entry.getKey());
                if (id == null) {
                    continue;
                }

                JsonElement value = entry.getValue();
                // A bare number is taken as the count, with no name and a last vote of 0; unlike
                // the object form, a zero or negative count is kept here.
                if (value.isJsonPrimitive()) {
                    players.add(new Imported(id, "", value.getAsInt(), 0));
                    continue;
                }

                JsonObject user = value.getAsJsonObject();
                String name = user.has("lastKnownUsername") && !user.get("lastKnownUsername").isJsonNull()
                        ? user.get("lastKnownUsername").getAsString() : "";
                int votes = user.has("votes") ? user.get("votes").getAsInt() : 0;
                long lastVoted = user.has("lastVoted") ? user.get("lastVoted").getAsLong() : 0;
                // Objects whose votes are zero or missing are dropped.
                if (votes > 0) {
                    players.add(new Imported(id, name, votes, lastVoted));
                }
            }
        } catch (RuntimeException exception) {
            throw new IOException("SuperbVote's votes file isn't the JSON it writes: " + exception.getMessage(), exception);
        }
        return players;
    }

    private static Found superbVoteMysql(YamlConfiguration config) throws IOException {
        MysqlSource source = superbVoteMysqlSource(config);
        String table = source.table();
        java.util.Properties credentials = source.login();

        // load the MySQL driver up front so a missing one gets a clear message
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException exception) {
            throw new IOException("this server has no MySQL driver to read SuperbVote's table with.", exception);
        }

        // try-with-resources closes the connection, and any SQLException, including one from the
        // query, is wrapped in the IOException below.
        try (Connection link = DriverManager.getConnection(source.url(), credentials)) {
            List<Imported> players = new ArrayList<>();
            try (Statement statement = link.createStatement();
                 ResultSet results = statement.executeQuery("SELECT uuid, last_name, votes, last_vote FROM " + table + " WHERE votes > 0")) {
                while (results.next()) {
                    UUID id = uuid(results.getString(1));
                    Timestamp last = results.getTimestamp(4);
                    // Rows with a malformed uuid are skipped; a null last_name becomes "" and a
                    // null last_vote becomes 0.
                    if (id != null) {
                        players.add(new Imported(id, results.getString(2) == null ? "" : results.getString(2),
                                results.getInt(3), last == null ? 0 : last.getTime()));
                    }
                }
            }
            // The description gives the host, port and table, but not the credentials.
            return new Found("SuperbVote", "MySQL at " + source.host() + ":" + source.port() + ", table " + table,
                    players);
        } catch (SQLException exception) {
            throw new IOException("couldn't read SuperbVote's MySQL table: " + exception.getMessage(), exception);
        }
    }

    /**
     * The url is what DriverManager connects to; host, port and table are kept for the
     * description, and login is the Properties passed to getConnection.
     */
    record MysqlSource(String url, String host, int port, String table, java.util.Properties login) {
    }

    /**
     * Where SuperbVote's config.yml says its MySQL table lives, and the login for it, with connect and socket timeouts set.
     */
    static MysqlSource superbVoteMysqlSource(YamlConfiguration config) throws IOException {
        String host = config.getString("storage.mysql.host", "localhost");
        int port = config.getInt("storage.mysql.port", 3306);
        String table = config.getString("storage.mysql.table", "superbvote");
        // \w+ allows only letters, digits and underscores, so "votes_2" passes while "db.votes" or
        // a name with spaces or semicolons is rejected.
        if (!table.matches("\\w+")) {
            throw new IOException("SuperbVote's storage.mysql.table isn't a plain table name.");
        }

        String url = "jdbc:mysql://" + host + ":" + port + "/"
                + config.getString("storage.mysql.database", "superbvote");
        java.util.Properties credentials = new java.util.Properties();
        credentials.setProperty("user", config.getString("storage.mysql.username", "root"));
        credentials.setProperty("password", config.getString("storage.mysql.password", ""));
        // Both timeouts are in milliseconds: 10 seconds to connect, and 60 seconds for each socket
        // read.
        credentials.setProperty("connectTimeout", "10000");
        credentials.setProperty("socketTimeout", "60000");
        return new MysqlSource(url, host, port, table, credentials);
    }

    /**
     * Reads VotingPlugin's counts from its Users.db.
     *
     * <p>Only its SQLite storage can be read; without a Users.db the error says so.
     */
    public static Found votingPlugin(Path plugins) throws IOException {
        Path directory = plugins.resolve("VotingPlugin");
        // Users.db at the folder root is checked first, then Data/Users.db, and the first regular
        // file found is read.
        for (Path candidate : List.of(directory.resolve("Users.db"), directory.resolve("Data").resolve("Users.db"))) {
            if (Files.isRegularFile(candidate)) {
                return new Found("VotingPlugin", "plugins/VotingPlugin/" + directory.relativize(candidate),
                        votingPluginSqlite(candidate));
            }
        }

        throw new IOException("there's no plugins/VotingPlugin/Users.db. Only VotingPlugin's SQLite storage can be imported; for MySQL, switch it to SQLite first, or ask us.");
    }

    /**
     * Reads the Users (or VotingPlugin_Users) table from VotingPlugin's SQLite file.
     */
    static List<Imported> votingPluginSqlite(Path database) throws IOException {
        // The absolute path keeps the URL independent of the working directory; an SQLite JDBC
        // driver must be available to DriverManager.
        try (Connection link = DriverManager.getConnection("jdbc:sqlite:" + database.toAbsolutePath())) {
            String table = null;
            // Every table is listed with the "%" pattern; if both accepted names exist, the one
            // listed last wins, because table is overwritten.
            try (ResultSet tables = link.getMetaData().getTables(null, null, "%", null)) {
                while (tables.next()) {
                    String name = tables.getString("TABLE_NAME");
                    if (name.equalsIgnoreCase("Users") || name.equalsIgnoreCase("VotingPlugin_Users")) {
                        table = name;
                    }
                }
            }
            if (table == null) {
                throw new IOException(database.getFileName() + " has no Users table.");
            }

            List<Imported> players = new ArrayList<>();
            try (Statement statement = link.createStatement();
                 ResultSet results = statement.executeQuery("SELECT * FROM \"" + table + "\"")) {
                // find the needed columns by name, ignoring case
                var columns = results.getMetaData();
                // JDBC columns start at 1, so 0 marks a column that wasn't found.
                int uuid = 0, name = 0, total = 0, last = 0;
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    switch (columns.getColumnName(i).toLowerCase(Locale.ROOT)) {
                        case "uuid" -> uuid = i;
                        case "playername" -> name = i;
                        case "alltimetotal" -> total = i;
                        case "lastvotes" -> last = i;
                        default -> {
                        }
                    }
                }
                // Only uuid and the total are required; without a playername column names are "",
                // and without lastvotes the last vote is 0.
                if (uuid == 0 || total == 0) {
                    throw new IOException("VotingPlugin's Users table has no uuid or AllTimeTotal column.");
                }

                while (results.next()) {
                    UUID id = uuid(results.getString(uuid));
                    // The total is read as text and parsed by number, so text-typed columns also
                    // work; a total that isn't a number becomes 0 and the row is dropped.
                    int votes = number(results.getString(total));
                    if (id != null && votes > 0) {
                        players.add(new Imported(id, name == 0 || results.getString(name) == null
                                ? "" : results.getString(name), votes, last == 0 ? 0 : lastVote(results.getString(last))));
                    }
                }
            }
            return players;
        } catch (SQLException exception) {
            throw new IOException("couldn't read VotingPlugin's " + database.getFileName() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * The newest timestamp in VotingPlugin's lastvotes string.
     *
     * <p>The string holds entries joined by "%line%", each ending in "//" and an epoch-millis timestamp; entries that don't parse are skipped.
     */
    static long lastVote(String lastvotes) {
        if (lastvotes == null || lastvotes.isBlank()) {
            return 0;
        }

        long newest = 0;
        // For example, "a//100%line%b//250" splits into "a//100" and "b//250"; lastIndexOf ignores
        // any earlier "//" in an entry, and the result is 250.
        for (String entry : lastvotes.split("%line%")) {
            int split = entry.lastIndexOf("//");
            if (split < 0) {
                continue;
            }
            try {
                // Math.max keeps the largest timestamp; an entry whose tail after "//" isn't a
                // long is skipped, and if none parse the result stays 0.
                newest = Math.max(newest, Long.parseLong(entry.substring(split + 2).strip()));
            } catch (NumberFormatException ignored) {
            }
        }
        return newest;
    }

    private static int number(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Values above the int range are clamped, so "3000000000" gives 2147483647; text such
            // as "12.0" fails parseLong and gives 0.
            return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(value.strip()));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Parses a uuid, or gives null when it's missing or malformed.
     */
    private static UUID uuid(String value) {
        try {
            // Surrounding whitespace is stripped first; fromString throws IllegalArgumentException
            // on a malformed value, which becomes null below.
            return value == null ? null : UUID.fromString(value.strip());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

}
