// Part of the host platform's stand-in (not the real platform): the one in-process H2 database
// (in memory, MySQL mode, unquoted names folded to lower case) behind every DB route.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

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
            }
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open H2: " + e.getMessage(), e);
        }
    }

    /** Drops every table (a new scenario or test). */
    public static void reset() {
        try (Connection c = connection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
