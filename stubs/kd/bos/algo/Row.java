// Stand-in for the platform's Row (see README): one result row, by lower-case column name.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : ((Number)value).longValue();
    }
}
