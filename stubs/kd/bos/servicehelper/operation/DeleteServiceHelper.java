// Stand-in for the platform's delete service (see README): deletes the rows of an entity's table.
package kd.bos.servicehelper.operation;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Returns how many rows were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return TX.run("DELETE FROM " + entity + QFilter.where(filters, params), params, PreparedStatement::executeUpdate);
    }
}
