/*
 * Deletes scheme summary logs whose execution ended more than two days before the run, together
 * with their operation summary logs and execution detail logs. execute fetches scheme log ids
 * older than the cutoff and maps each one to its operation log ids. It then deletes each batch
 * child-first in a new transaction: details per scheme, then operation logs in slices of
 * SINGLECOUNT, then the scheme logs. A failed batch's scheme ids go into a set that later fetches
 * leave out. Fetching repeats until it returns no rows, so the loop depends on each pass removing
 * or excluding what it fetched.
 */
package kd.fi.iep.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.iep.util.LogORMHelper;

/**
 * 智能核算日志清理
 */
public class ClearDayLogTask extends AbstractTask {
    /**
     * Days back from now for the cutoff, keeping the current time of day: a run at 10:00 on the
     * 10th removes logs that ended before 10:00 on the 8th.
     */
    private static final int PAST = 2;
    /**
     * Upper bound on ids handled per delete statement in each of the three delete loops.
     */
    private static final int SINGLECOUNT = 1000;
    /**
     * Row limit passed to the scheme log query and to the LogORM detail query, so a single fetch
     * returns at most this many ids.
     */
    private static final int PAGESIZE = 1000;
    private static final Log logger = LogFactory.getLog(ClearDayLogTask.class.getSimpleName());
    private static final String ENTITY_IEP_SCHEMESUMLOG = "gl_intelschemasumlog";// 核算日志
    private static final String ENTITY_IEP_INTELOPERSUMLOG = "gl_intellopersumlog";// 智能核算操作日志汇总
    private static final String ENTITY_IEP_INTELEXECDETAIL = "gl_intellexecdetaillog";// 智能核算操作日志明细

    /**
     * Detail rows are queried and deleted through LogORMHelper under this entity, not through the
     * ORM delete helper used for the other two entities.
     */
    private static final String ENTITY_IEP_INTELEXECDETAILNEW = "iep_intellexecdetaillog";// 智能核算操作日志明细

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // Wall-clock timestamp used only in log text; getPastDate(0) is called again for each
            // message, so each message carries its own time.
            String currentLogDate = getPastDate(0);
            logger.info(String.format("ClearDayLogTask-系统于[%s]开始执行调度计划清理智能核算日志", currentLogDate));

            Calendar calendar = Calendar.getInstance();
            // The default lenient Calendar carries an out-of-range day into the previous year, so
            // a run on 1 January sets day -1, which becomes 30 December of the prior year.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - PAST);
            Date cutoffDate = calendar.getTime();
            // Scheme log ids of failed batches, left out of later fetches of this run.
            Set<Long> failedIds = new HashSet<>();

            // 先获取核算日志总数
            Set<Long> schemeSumLogSet = getClearSchemeSumLogId(cutoffDate, failedIds);
            // Schemes without operation logs get no map entry, so the lookup below returns null
            // for them and adds nothing to the batch cache.
            Map<Long, Set<Long>> operateLogIdMap = getClearOperateLogId(schemeSumLogSet);
            long schemeSumLogSize = schemeSumLogSet.size();
            // Counts ids fetched, not rows confirmed deleted. Passes of 1000, then 300, then 0 rows
            // give 1300.
            long totalCount = schemeSumLogSize;

            String startRecordDate = getPastDate(0);
            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]共获取需要删除智能核算日志数据:[%2$s]条",
                    "ClearDayLogTask_0", "fi-iep-formplugin"), startRecordDate, schemeSumLogSize));

            // 按批次删除 智能核算方案、操作日志、详细

            Iterator<Long> iter = schemeSumLogSet.iterator();
            Set<Long> schemeIdCache = new HashSet<>();
            Set<Long> operateIdCache = new HashSet<>();
            long count = 0;
            while (iter != null && iter.hasNext()) {
                Long schemeId = iter.next();

                // The scheme id is pooled whether or not it has operation logs, so its own summary
                // row is still deleted.
                schemeIdCache.add(schemeId);

                Set<Long> operaLogs = operateLogIdMap.get(schemeId);
                if (operaLogs != null && !operaLogs.isEmpty()) {
                    operateIdCache.addAll(operaLogs);
                }

                // 本批次日志条数
                count++;
                // 删除该批次
                if (SINGLECOUNT == count || schemeSumLogSize == count) {
                    // 删除智能核算详细
                    // 删除智能核算操作
                    // 删除智能核算日志
                    try (TXHandle tx = TX.requiresNew("fi.iep.cleardaylog")) {
                        // Reached when count hits SINGLECOUNT or the size of the current fetch;
                        // with a fetch of 300 ids it runs once, after the 300th id is pooled.
                        try {

                            // 删除智能核算操作日志明细
                            for (Long cachedSchemeId : schemeIdCache) {
                                // Detail rows are matched by both this scheme id and the whole
                                // batch's operation ids, and go before their parent rows.
                                deleteOperateDetailLogBatch(operateIdCache, cachedSchemeId);
                            }

                            // 删除智能核算操作日志汇总
                            deleteOperateLogBatch(operateIdCache);

                            // 删除智能核算日志
                            DeleteServiceHelper.delete(ENTITY_IEP_SCHEMESUMLOG,
                                    new QFilter[] {new QFilter("id", QCP.in, schemeIdCache)});

                            // Caches are emptied here on success, and in the catch below on failure.
                            schemeIdCache.clear();
                            // Clearing both caches starts the next batch empty, so ids already
                            // deleted are not sent again.
                            operateIdCache.clear();

                            // count here is the running number of ids pooled in this fetch, not
                            // only the ones just deleted.
                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]已执行智能核算日志清理，已清理智能核算方案日志[gl_intelschemasumlog]：[%2$s]条",
                                    "ClearDayLogTask_1", "fi-iep-formplugin"), getPastDate(0), count));
                        } catch (Exception ex) {
                            // Marks the work done inside this transaction for rollback; the batch
                            // ids are then recorded as failed instead of being retried in this
                            // run.
                            tx.markRollback();
                            // The failed scheme logs are kept for a later run.
                            failedIds.addAll(schemeIdCache);
                            schemeIdCache.clear();
                            // Processing goes on with the next id; a failed batch does not stop
                            // the task.
                            operateIdCache.clear();
                            logger.error(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]删除智能核算日志数据出错，原因：%2$s",
                                    "ClearDayLogTask_2", "fi-iep-formplugin"), getPastDate(0), ex));
                        }
                    }
                }

                // 开始下一批次
                if (schemeSumLogSize == count) {
                    // 智能核算方案
                    schemeSumLogSet = getClearSchemeSumLogId(cutoffDate, failedIds);
                    // The loop ends only when a fetch returns no rows, so each pass depends on the
                    // previous batch's rows being gone from the table or left out as failed.
                    operateLogIdMap = getClearOperateLogId(schemeSumLogSet);
                    // An empty refetch makes the iterator end the while loop on the next check.
                    schemeSumLogSize = schemeSumLogSet.size();
                    // Adds the new fetch's size; a fetch of 0 adds nothing and ends the run.
                    totalCount += schemeSumLogSize;
                    iter = schemeSumLogSet.iterator();
                    // 重新计数
                    count = 0;
                    startRecordDate = getPastDate(0);
                    logger.info(String
                            .format("ClearDayLogTask-系统于[%s]共获取需要删除智能核算日志数据:[%s]条", startRecordDate, schemeSumLogSize));
                }

            }
            // 记录过期删除的数量
            String endLogDate = getPastDate(0);
            // totalCount includes ids of failed batches, since it counts what was fetched.
            logger.info(String.format("ClearDayLogTask-系统于[%s]结束执行智能核算日志清理，累计清理核算日志：[%s]条", endLogDate, totalCount));
        } catch (Exception e) {
            logger.error(String.format("ClearDayLogTask-系统执行智能核算日志清理出错，原因：%s", e), e);
            // The exception is logged with its stack trace and rethrown, so the task ends with it.
            throw e;
        }
    }

    /**
     * 删除智能核算操作日志汇总
     * 
     * @param operateIdCache
     */
    private void deleteOperateLogBatch(Set<Long> operateIdCache) {
        try {
            // Slices are removed from this copy as they are deleted, leaving the caller's set
            // untouched until the caller clears it.
            Set<Long> leftCache = new HashSet<>();
            leftCache.addAll(operateIdCache);

            Set<Long> operIdCache = new HashSet<>();

            // 本批次详细要删除的日志id
            Set<Long> singleBatchSet = getClearOperateLogIdBatch(leftCache);
            // With 2500 operation ids the slices are 1000, 1000 and 500, and then an empty slice
            // ends the loop.
            int singleBatchSize = singleBatchSet.size();
            Iterator<Long> logIter = singleBatchSet.iterator();
            int count = 0;
            while (logIter != null && logIter.hasNext()) {
                Long logId = logIter.next();

                operIdCache.add(logId);

                count++;
                // 达到单批次或处理到最后一批的情况
                if (SINGLECOUNT == count || singleBatchSize == count) {
                    // 删除智能核算操作日志汇总
                    try (TXHandle operTx = TX.requiresNew("fi.iep.gl_intellopersumlog")) {
                        // Each slice gets its own new transaction, so an earlier slice stays
                        // deleted when a later one fails.
                        try {
                            DeleteServiceHelper.delete(ENTITY_IEP_INTELOPERSUMLOG,
                                    new QFilter[] {new QFilter("id", QCP.in, operIdCache)});
                            operIdCache.clear();

                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]执行智能核算日志清理，已清理智能核算操作日志[gl_intellopersumlog]：[%2$s]条",
                                    "ClearDayLogTask_3", "fi-iep-formplugin"), getPastDate(0), count));
                        } catch (Exception ex) {
                            // Rolls back this slice's own transaction and fails the batch, so its
                            // scheme logs are kept for a later run.
                            operTx.markRollback();
                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]删除智能核算操作日志数据出错，原因：%2$s",
                                    "ClearDayLogTask_4", "fi-iep-formplugin"), getPastDate(0), ex));
                            // Rethrowing sends the failure through the outer catch to execute,
                            // which then treats the whole scheme batch as failed.
                            throw ex;
                        }

                    }
                }

                // 开始下一批次处理
                if (singleBatchSize == count) {
                    // 移除上一批次
                    leftCache.removeAll(singleBatchSet);
                    // Slices are taken from what is left in the copy, not from the table, so this
                    // loop ends even if the delete matched no rows.
                    singleBatchSet = getClearOperateLogIdBatch(leftCache);
                    singleBatchSize = singleBatchSet.size();
                    logIter = singleBatchSet.iterator();
                    // 重新计数
                    count = 0;
                }
            }
        } catch (Exception e) {
            logger.info(String.format("ClearDayLogTask-系统于[%s]删除智能核算操作日志数据出错，原因：%s", getPastDate(0), e));
            throw e;
        }
    }

    /**
     * 删除智能核算详细
     * 
     * @param operateIdCache
     * @param schemeId
     */
    private void deleteOperateDetailLogBatch(Set<Long> operateIdCache, Long schemeId) {
        // Unlike the operation log loop, each slice is read again from the table with the same
        // filters, so the loop ends only when a query returns no detail rows for this scheme and
        // these operation ids.
        try {
            Set<Long> operDetailIdCache = new HashSet<>();

            // 本批次详细要删除的日志id
            Set<Long> singleBatchSet = getClearOperateDetailLogIdBatch(operateIdCache, schemeId);
            int singleBatchSize = singleBatchSet.size();
            Iterator<Long> detailIter = singleBatchSet.iterator();
            int count = 0;
            while (detailIter != null && detailIter.hasNext()) {
                Long detailId = detailIter.next();

                operDetailIdCache.add(detailId);

                count++;
                // 达到单批次或处理到最后一批的情况
                if (SINGLECOUNT == count || singleBatchSize == count) {
                    // 删除智能核算操作日志明细
                    try (TXHandle detailTx = TX.requiresNew("fi.iep.iep_intellexecdetaillog")) {
                        // Each slice of up to SINGLECOUNT detail rows is deleted and committed in
                        // its own new transaction.
                        try {
                            LogORMHelper.delete(ENTITY_IEP_INTELEXECDETAILNEW,
                                    new QFilter[] {new QFilter("id", QCP.in, operDetailIdCache)});
                            // On failure the batch fails, so its scheme logs are kept for a later run.
                            operDetailIdCache.clear();

                            logger.info(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]执行智能核算日志清理，已清理智能核算操作日志明细数据[gl_intellexecdetaillog]：[%2$s]条",
                                    "ClearDayLogTask_5", "fi-iep-formplugin"), getPastDate(0), count));
                        } catch (Exception ex) {
                            detailTx.markRollback();
                            logger.error(String.format(ResManager.loadKDString("ClearDayLogTask-系统于[%1$s]删除智能核算操作日志明细数据出错，原因：%2$s",
                                    "ClearDayLogTask_6", "fi-iep-formplugin"), getPastDate(0), ex));
                            // The exception leaves this method and the per-scheme loop in execute,
                            // so the remaining schemes of the batch get no detail delete in this
                            // pass.
                            throw ex;
                        }
                    }
                }
                // 开始下一批次处理
                if (singleBatchSize == count) {
                    // Re-querying returns the next page only because the previous page's rows are
                    // already gone from the table.
                    singleBatchSet = getClearOperateDetailLogIdBatch(operateIdCache, schemeId);
                    singleBatchSize = singleBatchSet.size();
                    detailIter = singleBatchSet.iterator();
                    // 重新计数
                    count = 0;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("ClearDayLogTask-系统于[%s]删除智能核算操作日志明细数据出错，原因：%s", getPastDate(0), e));
            throw e;
        }
    }

    /**
     * 获取XX天前的日期
     *
     * @param past
     * @return
     */
    private static String getPastDate(int past) {
        // Subtracts past days from the current time through DAY_OF_YEAR and formats to the second;
        // every caller here passes 0, giving the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - past);
        Date pastDate = calendar.getTime();
        // 定义日期格式
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 格式化输出
        return df.format(pastDate);
    }

    /**
     * 获取智能核算日志ID
     * 
     * @param cutoffDate
     * @param failedIds
     * @return
     */
    public static Set<Long> getClearSchemeSumLogId(Date cutoffDate, Set<Long> failedIds) {
        Set<Long> ret = new HashSet<>();

        // Strictly earlier than the cutoff, so a log ending exactly at the cutoff instant is kept
        // until a later run.
        QFilter timeFilter = new QFilter("execenddate", "<", cutoffDate);
        // Leaves out scheme logs whose batch failed earlier in this run, so the same rows are not
        // fetched again.
        QFilter failedFilter = new QFilter("id", QCP.not_in, failedIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ClearDayLogTask.getClearSchemeSumLogId",
                ENTITY_IEP_SCHEMESUMLOG, "id", new QFilter[] {timeFilter, failedFilter}, null, PAGESIZE)) {
            Iterator<Row> iter = ds.iterator();
            while (iter != null && iter.hasNext()) {
                Row row = iter.next();

                // Collected into a set, so a repeated id in the result counts once toward the
                // batch size.
                ret.add(row.getLong("id"));
            }
        }

        return ret;
    }

    /**
     * 获取智能核算操作日志ID
     * 
     * @param sumLogIds
     * @return
     */
    public static Map<Long, Set<Long>> getClearOperateLogId(Set<Long> sumLogIds) {
        Map<Long, Set<Long>> ret = new HashMap<>();

        // Operation logs are looked up by the scheme log id they belong to, with no row limit.
        QFilter idFilter = new QFilter("schemasumlogid", QCP.in, sumLogIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ClearDayLogTask.getClearOperateLogId", ENTITY_IEP_INTELOPERSUMLOG,
                "id,schemasumlogid", new QFilter[] {idFilter}, null)) {
            Iterator<Row> iter = ds.iterator();
            while (iter != null && iter.hasNext()) {
                Row row = iter.next();

                Long schemasumlogid = row.getLong("schemasumlogid");
                Long id = row.getLong("id");

                // Groups operation ids under their scheme id: rows (7, 1) and (8, 1) give 1 -> {7,
                // 8}.
                ret.computeIfAbsent(schemasumlogid, (key) -> new HashSet<>()).add(id);
            }
        }

        return ret;
    }

    /**
     * 计算本地批次的操作日志Id
     * 
     * @param operateLogIds
     * @return
     */
    public static Set<Long> getClearOperateLogIdBatch(Set<Long> operateLogIds) {
        // Copies at most SINGLECOUNT ids from the given set in its iteration order, leaving the
        // set unchanged; 2500 ids give 1000 and 300 ids give 300.
        Set<Long> ret = new HashSet<>();
        Iterator<Long> iter = operateLogIds.iterator();
        int count = 0;

        // The count check stops copying exactly at the limit, and an empty input returns an empty
        // set.
        while (iter != null && iter.hasNext() && count != SINGLECOUNT) {
            ret.add(iter.next());

            count++;
        }

        return ret;
    }

    /**
     * 获取智能核算操作日志明细ID
     * 
     * @param operateIdCache
     * @param schemeId
     * @return
     */
    public static Set<Long> getClearOperateDetailLogIdBatch(Set<Long> operateIdCache, Long schemeId) {
        Set<Long> ret = new HashSet<>();

        // Both filters must match, so only this scheme's detail rows that belong to the batch's
        // operation logs are returned.
        QFilter execschemaFilter = new QFilter("schemasumlogid", QCP.equals, schemeId);
        QFilter execOperFilter = new QFilter("opersumlogid", QCP.in, operateIdCache);
        // LogORM 分页查询（第一页，一页1000条）
        try (DataSet detailDs = LogORMHelper.queryDataSet(ENTITY_IEP_INTELEXECDETAILNEW, "id", new QFilter[] {execschemaFilter, execOperFilter},
                PAGESIZE, 0)) {
            Iterator<Row> iter = detailDs.iterator();
            while (iter != null && iter.hasNext()) {
                // Only the id column is read; the returned set is the next slice that the caller
                // deletes.
                ret.add(iter.next().getLong("id"));
            }
        }

        return ret;
    }

}
