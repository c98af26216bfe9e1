/*
 * Runs ClearDayLogTask against an in-memory H2 database whose tables come from iep-schema.sql,
 * reached through the kd.db.url system property that the TX stub reads. Each end-to-end test seeds
 * scheme summary logs with an end time, plus operate and detail logs whose values point back at
 * them, using plain SQL. It then runs the task once through execute and checks which ids remain.
 * Other tests call the task's static helpers directly, capture System.err to check what was
 * logged, or add an H2 trigger that makes deletes fail.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public class ClearDayLogTaskTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows written by
     * sql() on one connection are seen by the task's own connections. INIT runs the schema script
     * whenever a connection opens.
     */
    private static final String URL = "jdbc:h2:mem:iep;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:iep-schema.sql'";

    @BeforeEach
    void emptyTables() throws SQLException {
        // Reset on every test because one test points the property at a database without tables.
        // The rows are deleted because the database outlives each test.
        System.setProperty("kd.db.url", URL);
        sql("DELETE FROM iep_intellexecdetaillog", "DELETE FROM gl_intellopersumlog", "DELETE FROM gl_intelschemasumlog");
    }

    @Test
    void clearsExpiredLogsWithTheirChildrenAndKeepsRecentOnes() throws SQLException {
        // Schemes 1 and 2 ended three days ago and scheme 3 one day ago. The expectation is that
        // every row tied to 1 and 2 goes and the chain of 3, 31 and 311 stays.
        sql("INSERT INTO gl_intelschemasumlog VALUES (1, DATEADD(DAY, -3, NOW())), (2, DATEADD(DAY, -3, NOW())),"
                + " (3, DATEADD(DAY, -1, NOW()))",
                "INSERT INTO gl_intellopersumlog VALUES (11, 1), (12, 1), (21, 2), (31, 3)",
                "INSERT INTO iep_intellexecdetaillog VALUES (111, 1, 11), (121, 1, 12), (211, 2, 21), (311, 3, 31)");
        run();
        assertLeft(List.of(3L), List.of(31L), List.of(311L));
    }

    @Test
    void clearsMoreThanOneBatchOfEachKind() throws SQLException {
        // Each table holds more than the 1000 ids that a batch takes, as the slice test expects,
        // so the task has to loop. MOD(X, 1200) + 1 spreads the detail rows over operate ids 1 to
        // 1200: for example, X = 1199 gives 1200 and X = 1200 gives 1.
        sql("INSERT INTO gl_intelschemasumlog SELECT X, DATEADD(DAY, -3, NOW()) FROM SYSTEM_RANGE(1, 1500)",
                "INSERT INTO gl_intellopersumlog SELECT X, 1 FROM SYSTEM_RANGE(1, 1200)",
                "INSERT INTO iep_intellexecdetaillog SELECT X, 1, MOD(X, 1200) + 1 FROM SYSTEM_RANGE(1, 2500)");
        run();
        assertLeft(List.of(), List.of(), List.of());
    }

    @Test
    void selectsLogsEndedStrictlyBeforeTheCutoff() throws SQLException {
        // Row 1 ends exactly at the cutoff and row 2 ends one millisecond before it. Only row 2 is
        // expected, so the comparison must be strict.
        sql("INSERT INTO gl_intelschemasumlog VALUES (1, TIMESTAMP '2026-01-10 10:00:00'),"
                + " (2, TIMESTAMP '2026-01-10 09:59:59.999')");
        assertEquals(Set.of(2L), ClearDayLogTask.getClearSchemeSumLogId(Timestamp.valueOf("2026-01-10 10:00:00"), Set.of()));
    }

    @Test
    void operateLogSliceTakesAtMostOneBatchAndLeavesItsInput() {
        Set<Long> ids = LongStream.rangeClosed(1, 1500).boxed().collect(Collectors.toSet());
        Set<Long> slice = ClearDayLogTask.getClearOperateLogIdBatch(ids);
        assertEquals(1000, slice.size());
        assertTrue(ids.containsAll(slice));
        // The input is compared with a freshly built set, so the helper must not remove the ids it
        // returns.
        assertEquals(LongStream.rangeClosed(1, 1500).boxed().collect(Collectors.toSet()), ids);
    }

    @Test
    void failureOutsideTheBatchesIsLoggedAndRethrown() {
        // The database has no tables, so the first query throws. The TX stub wraps that error as
        // KDException, which must reach the caller after being logged.
        System.setProperty("kd.db.url", "jdbc:h2:mem:noschema");
        String errors = errors(() -> assertThrows(KDException.class, this::run));
        assertTrue(errors.contains("ClearDayLogTask-系统执行智能核算日志清理出错"), errors);
    }

    @ParameterizedTest
    @ValueSource(strings = {"iep_intellexecdetaillog", "gl_intelschemasumlog"})
    void batchWhoseDeleteKeepsFailingIsLoggedAndLeftForTheNextRun(String table) throws SQLException {
        // Trigger Fail rejects any id below 1000. On the detail table that hits row 111; on the
        // scheme table it hits ids 1 to 999.
        sql("INSERT INTO gl_intelschemasumlog SELECT X, DATEADD(DAY, -3, NOW()) FROM SYSTEM_RANGE(1, 1500)",
                "INSERT INTO gl_intellopersumlog VALUES (11, 1)",
                "INSERT INTO iep_intellexecdetaillog VALUES (111, 1, 11)",
                "CREATE TRIGGER fail BEFORE DELETE ON " + table + " FOR EACH ROW CALL \"" + Fail.class.getName() + "\"");
        String errors;
        try {
            // Preemptive timeout runs the task on another thread and gives up after 10 seconds, so
            // endless retrying fails the test instead of hanging it.
            errors = errors(() -> assertTimeoutPreemptively(Duration.ofSeconds(10), this::run));
        } finally {
            // Dropped in finally so that the second run and later tests can delete freely.
            sql("DROP TRIGGER fail");
        }
        assertTrue(errors.contains("删除智能核算日志数据出错"), errors);
        // Ids 1 to 1000 remain in both cases, including id 1000, which the trigger itself would
        // let go. So the whole first batch stays, while 1001 to 1500 are deleted.
        assertEquals(LongStream.rangeClosed(1, 1000).boxed().toList(), ids("gl_intelschemasumlog"));
        run();
        assertLeft(List.of(), List.of(), List.of());
    }

    /** Fails the delete of each row with an id below 1000 in the table it is set on. */
    public static class Fail implements Trigger {
        @Override
        public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
            // The first column of the old row is taken as the id, matching the inserts, which put
            // the id first.
            if ((Long)oldRow[0] < 1000) {
                throw new SQLException("delete fails");
            }
        }
    }

    private void run() {
        // An empty context and parameter map, the same as the ScheduleRunner stub passes.
        new ClearDayLogTask().execute(new RequestContext(), new HashMap<>());
    }

    private static String errors(Runnable body) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is process-wide, so output from the timeout thread is captured too. UTF-8
        // keeps the Chinese messages intact for contains.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            // Restored even when body throws, so later tests print normally.
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void assertLeft(List<Long> schemeLogs, List<Long> operateLogs, List<Long> detailLogs)
            throws SQLException {
        assertEquals(schemeLogs, ids("gl_intelschemasumlog"));
        assertEquals(operateLogs, ids("gl_intellopersumlog"));
        assertEquals(detailLogs, ids("iep_intellexecdetaillog"));
    }

    private static void sql(String... statements) throws SQLException {
        // A new connection for each call, left in JDBC's default auto-commit mode, so each
        // statement is committed before the task runs.
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static List<Long> ids(String table) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL);
                ResultSet rs = connection.createStatement().executeQuery("SELECT id FROM " + table + " ORDER BY id")) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        }
        return ids;
    }
}
