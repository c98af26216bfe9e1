package kd.fi.iep.util;

import java.util.Arrays;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 日志 ORM: deletes and pages through log entities by way of the platform's ORM.
 */
public class LogORMHelper {
    private static final String ALGO_KEY = "LogORMHelper.queryDataSet";

    public static void delete(String entity, QFilter[] filters) {
        DeleteServiceHelper.delete(entity, filters);
    }

    /**
     * Page pageIndex (the first is 0) of at most pageSize rows ordered by id.
     */
    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, int pageSize, int pageIndex) {
        QFilter[] pageFilters = filters;
        if (pageIndex > 0) {
            // The page starts after the last id of the pages before it.
            Long lastId = null;
            try (DataSet before = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, "id", filters, "id",
                    pageIndex * pageSize)) {
                Iterator<Row> iter = before.iterator();
                while (iter.hasNext()) {
                    lastId = iter.next().getLong("id");
                }
            }
            if (lastId != null) {
                pageFilters = Arrays.copyOf(filters, filters.length + 1);
                pageFilters[filters.length] = new QFilter("id", ">", lastId);
            }
        }
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entity, fields, pageFilters, "id", pageSize);
    }
}
