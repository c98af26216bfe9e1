// Stand-in for the platform's DataSet (see README): the rows of one query, read at once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The rows were read when the query ran, so nothing is held open. */
    @Override
    public void close() {
    }
}
