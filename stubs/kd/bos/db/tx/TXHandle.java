// Stand-in for the platform's transaction handle (see README).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    private final Deque<TXHandle> open;
    private boolean rollback;

    TXHandle(Connection connection, Deque<TXHandle> open) {
        this.connection = connection;
        this.open = open;
    }

    public void markRollback() {
        rollback = true;
    }

    /** Commits, or rolls back where markRollback was called. */
    @Override
    public void close() {
        open.remove(this);
        try (Connection own = connection) {
            if (rollback) {
                own.rollback();
            } else {
                own.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }
}
