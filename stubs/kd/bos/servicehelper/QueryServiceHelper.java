// Stand-in for the platform's query service (see README): an entity is a table, a field a column.
package kd.bos.servicehelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /** At most top rows; all of them where top is negative. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + fields + " FROM " + entity + QFilter.where(filters, params)
                + (orderBy == null ? "" : " ORDER BY " + orderBy) + (top < 0 ? "" : " FETCH FIRST " + top + " ROWS ONLY");
        return TX.run(sql, params, statement -> {
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        });
    }
}
