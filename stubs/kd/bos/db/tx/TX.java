// Stand-in for the platform's transactions (see README), on an embedded H2 database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import kd.bos.exception.KDException;

public class TX {
    /** The database when the system property kd.db.url names none; it creates its tables itself. */
    private static final String DEFAULT_URL = "jdbc:h2:./iep;INIT=RUNSCRIPT FROM 'classpath:iep-schema.sql'";
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public interface Statement<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    /** A new transaction on a connection of its own, independent of any that is open. */
    public static TXHandle requiresNew(String name) {
        try {
            Connection connection = connect();
            connection.setAutoCommit(false);
            TXHandle tx = new TXHandle(connection, OPEN.get());
            OPEN.get().push(tx);
            return tx;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    /** Runs sql in the innermost open transaction, or with auto-commit where none is open. */
    public static <T> T run(String sql, List<Object> params, Statement<T> work) {
        TXHandle tx = OPEN.get().peek();
        try (Connection own = tx == null ? connect() : null;
                PreparedStatement statement = (tx == null ? own : tx.connection).prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return work.run(statement);
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
    }
}
