// Stand-in of the host platform's API (not the real platform): a transaction on the in-process H2
// database. SQL run on this thread while it is open joins it; close() commits.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.H2;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean closed;

    TXHandle() {
        connection = H2.connection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        try {
            connection.commit();
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
