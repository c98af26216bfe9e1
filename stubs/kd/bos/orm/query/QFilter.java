// Stand-in for the platform's QFilter (see README): one condition on a column of an entity's table.
package kd.bos.orm.query;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    /** The filters ANDed into a WHERE clause; their values are appended to params. */
    public static String where(QFilter[] filters, List<Object> params) {
        StringJoiner sql = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (QFilter filter : filters) {
            if (QCP.in.equals(filter.compare) || QCP.not_in.equals(filter.compare)) {
                Collection<?> values = (Collection<?>)filter.value;
                sql.add(values.isEmpty() ? (QCP.in.equals(filter.compare) ? "1 = 0" : "1 = 1")
                        : filter.property + " " + filter.compare + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
                params.addAll(values);
            } else {
                sql.add(filter.property + " " + filter.compare + " ?");
                params.add(filter.value instanceof Date date ? new Timestamp(date.getTime()) : filter.value);
            }
        }
        return sql.toString();
    }
}
