/*
 * Runs workbench actions end to end against fixtures j1 and a7. Master files are created with
 * action 9401, then SHIP, PUSH and AUDSHIP run through WorkBenchExecuteHelper.execute. Each run is
 * checked through the newest execution log, the master files' main status and move tracks, and the
 * bills touched. create, params and lastLog are public static so that other tests can build the
 * same data. Each test uses its own master file numbers because records stay in the store across
 * tests.
 */
package kd.scmc.upm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.TestData;
import kd.scmc.upm.business.masterfile.MasterfileHelper;

/** J13 back end: an action's entries run through the distributed service and are logged. */
public class WorkBenchExecuteHelperTest {

    /**
     * SHIP runs the master file update before a bill audit, AUDSHIP runs them in reverse order,
     * and PUSH pushes a source bill to a target bill.
     */
    static final long SHIP = 21010L;
    static final long PUSH = 21011L;
    static final long AUDSHIP = 21012L;

    @BeforeAll
    static void data() {
        TestData.load("j1.json");
        TestData.load("a7.json");
    }

    /** Creates master files by J1 (material A7-MAT, relation A7-R) and gives their ids. */
    public static List<Long> create(String... numbers) {
        List<Map<String, Object>> opes = new ArrayList<>();
        for (String n : numbers) {
            // Wrapped in a HashMap so the operation map is mutable, unlike Map.of.
            opes.add(new java.util.HashMap<>(Map.of("number", n, "material", 21020L, "org", 9101L)));
        }
        // The result is not read; the new ids are looked up by number afterwards.
        MasterfileHelper.handleAction("upm_masterfile", 9401L, opes, true, false);
        List<Long> ids = new ArrayList<>();
        for (String n : numbers) {
            ids.add(masterfile(n).getLong("id"));
        }
        return ids;
    }

    static DynamicObject masterfile(String number) {
        return BusinessDataServiceHelper.loadSingle("upm_masterfile", new QFilter("number", "=", number).toArray());
    }

    /** The parameter rows of SHIP (or AUDSHIP): the master file update, then the audit of a source bill. */
    public static List<Object[]> params(long actionId, long billId, String... numbers) {
        List<Map<String, Object>> opes = new ArrayList<>();
        for (String n : numbers) {
            opes.add(Map.of("number", n));
        }
        // A service row holds the entity, the action id and the per-file operations, while a bizop
        // row holds only the source bill ids.
        Object[] service = {"upm_masterfile", actionId, opes};
        Object[] bizop = {Map.of("id", List.of(billId))};
        // Any action other than SHIP gets the bizop row first; AUDSHIP, for example, audits the
        // bill before updating the files.
        return actionId == SHIP ? List.of(service, bizop) : List.of(bizop, service);
    }

    public static DynamicObject lastLog() {
        // Takes the newest log by id descending with a limit of 1. get(0) fails with an index
        // error when no log exists.
        DynamicObjectCollection logs = QueryServiceHelper.query("upm_wb_exelog", "id", null, "id desc", 1);
        return BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "upm_wb_exelog");
    }

    @Test
    void runsServiceBizopAndPushEntriesAndLogsThem() {
        List<Long> ids = create("A7-M1", "A7-M2");
        // Two entries run: the service entry moves A7-M1 and A7-M2 to status 9302 and adds a
        // second track to each, then the bizop entry audits bill 21040 to status C.
        WorkBenchExecuteHelper.execute(ids, SHIP, params(SHIP, 21040L, "A7-M1", "A7-M2"));
        DynamicObject log = lastLog();
        // Status A marks a run whose entries all succeeded; the failure cases below log B.
        assertEquals("A", log.getString("status"));
        assertEquals(2, log.getDynamicObjectCollection("entry").size());
        assertTrue(log.getDynamicObjectCollection("entry").stream().allMatch(r -> r.getBoolean("issuccess")));
        assertEquals(2, log.getDynamicObjectCollection("masterfiles").size());
        for (String n : new String[] {"A7-M1", "A7-M2"}) {
            assertEquals(9302L, masterfile(n).getLong("mainstatus_id"));
            assertEquals(2, QueryServiceHelper.query("upm_movetrack", "id",
                new QFilter("masterfileid", "=", masterfile(n).getPkValue()).toArray()).size());
        }
        assertEquals("C", BusinessDataServiceHelper.loadSingle(21040L, "demo_srcbill").getString("billstatus"));

        // PUSH takes a single master file id and one row naming the source bill. The created
        // target bill is found through the tarbillid of the log's first entry.
        WorkBenchExecuteHelper.execute(ids.get(0), PUSH, List.<Object[]>of(new Object[] {Map.of("id", List.of(21040L))}));
        log = lastLog();
        assertEquals("A", log.getString("status"));
        DynamicObject target = BusinessDataServiceHelper.loadSingle(log.getDynamicObjectCollection("entry").get(0).getLong("tarbillid"),
            "demo_tarbill");
        assertEquals("B", target.getString("billstatus"));
        assertEquals(2, target.getDynamicObjectCollection("billentry").size());
        // The pushed bill has two rows, and the second carries number A7-M2.
        assertEquals("A7-M2", target.getDynamicObjectCollection("billentry").get(1).getString("upmnumber"));
    }

    @Test
    void setsTheNewStatusOfTheMasterFilesRelationEntryForItsFieldAndStatus() {
        create("A7-M7");
        DynamicObject master = masterfile("A7-M7");
        // Neither action 9402 nor PUSH changes this file's main status, which stays 9301. Only
        // SHIP's relation entry moves it to 9302.
        for (long action : new long[] {9402L, PUSH}) {
            MasterRelationHelper.updMasterStatus(master, BusinessDataServiceHelper.loadSingle(action, "upm_masteraction"));
            assertEquals(9301L, master.getLong("mainstatus_id"));
        }
        MasterRelationHelper.updMasterStatus(master, BusinessDataServiceHelper.loadSingle(SHIP, "upm_masteraction"));
        assertEquals(9302L, master.getLong("mainstatus_id"));
    }

    @Test
    void logsARunThatStopsEarlyOrAtTheFirstFailureAsFailed() {
        List<Long> ids = create("A7-M3", "A7-M4", "A7-M8");
        // A7-M8 is shipped beforehand, so a later SHIP on it fails the status check.
        MasterfileHelper.handleAction("upm_masterfile", SHIP, new ArrayList<>(List.of(Map.of("number", "A7-M8"))), false, false);
        // subList(0, 1) keeps only the service row. The run logs B with no entries and leaves
        // A7-M3 at 9301.
        WorkBenchExecuteHelper.execute(ids.get(0), SHIP, params(SHIP, 21042L, "A7-M3").subList(0, 1));
        DynamicObject log = lastLog();
        assertEquals("B", log.getString("status"));
        assertEquals(0, log.getDynamicObjectCollection("entry").size());
        assertEquals(9301L, masterfile("A7-M3").getLong("mainstatus_id"));

        // The service entry for A7-M8 is refused, so one entry is logged and executeinfo starts
        // with the status refusal message.
        WorkBenchExecuteHelper.execute(ids.get(0), SHIP, params(SHIP, 21040L, "A7-M8"));
        log = lastLog();
        assertEquals("B", log.getString("status"));
        assertEquals(1, log.getDynamicObjectCollection("entry").size());
        assertTrue(log.getString("executeinfo").startsWith("主档当前状态为(\"出库\""), log.getString("executeinfo"));

        // AUDSHIP audits bill 21042 first, and that entry fails with the bill info message. No
        // second entry is logged, and A7-M4 keeps status 9301.
        WorkBenchExecuteHelper.execute(ids.get(1), AUDSHIP, params(AUDSHIP, 21042L, "A7-M4"));
        log = lastLog();
        assertEquals("B", log.getString("status"));
        assertEquals(1, log.getDynamicObjectCollection("entry").size());
        assertEquals(false, log.getDynamicObjectCollection("entry").get(0).getBoolean("issuccess"));
        assertTrue(log.getString("executeinfo").startsWith("获取单据信息失败，请检查传入参数。"));
        assertEquals(9301L, masterfile("A7-M4").getLong("mainstatus_id"));
    }
}
