// Part of the host platform's stand-in (not the real platform): the one in-process H2 database
// (in memory, MySQL mode, unquoted names folded to lower case) behind every DB route, with the
// tables of src/main/resources/schema.sql.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

public final class H2 {
    public static final String URL = "jdbc:h2:mem:host;MODE=MySQL;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    /** Keeps the in-memory database alive for the life of the program. */
    private static Connection keeper;

    private H2() {
    }

    /** A new connection (auto-commit) to the database; the caller closes it. */
    public static synchronized Connection connection() {
        try {
            if (keeper == null) {
                keeper = DriverManager.getConnection(URL, "sa", "");
                schema(keeper);
            }
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open H2: " + e.getMessage(), e);
        }
    }

    /** Drops every table and creates the schema's tables anew (a new scenario or test). */
    public static void reset() {
        try (Connection c = connection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            schema(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs schema.sql of the main resources: the tables that the project's SQL uses. */
    private static void schema(Connection c) throws SQLException {
        try (InputStream in = H2.class.getResourceAsStream("/schema.sql"); Statement s = c.createStatement()) {
            Scanner sc = new Scanner(in, "UTF-8").useDelimiter(";\\s*");
            while (sc.hasNext()) {
                String sql = sc.next().replaceAll("(?m)^--.*$", "").trim();
                if (!sql.isEmpty()) {
                    s.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
