/*
 * Makes workbench runs fail on purpose, retries them from the execution log list with op
 * repeatexe, and checks the log status and the data the retry completes. A run fails either
 * because its bill is missing or because an operation was removed from an entity definition
 * through Meta.def and Store.register. The removed operation is put back in a finally block, so
 * later code sees the full definition. Runs go through WorkBenchExecuteHelper.execute, and the
 * newest log comes from WorkBenchExecuteHelperTest.lastLog. In the assertions, status B follows a
 * failed run and A a successful retry.
 */
package kd.scmc.upm.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;
import kd.scmc.upm.business.WorkBenchExecuteHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelperTest;
import kd.scmc.upm.business.masterfile.MasterfileHelper;
import standin.Meta;
import standin.Store;

/** J15: the execution log list retries a failed run, passing over the entries that succeeded. */
class UpmWorkbenchExeLogListPluginTest extends ConsoleTest {

    @Test
    void retriesAFailedLogOfTheCurrentUserUntilItSucceeds() {
        TestData.load("a7.json");
        List<Long> ids = WorkBenchExecuteHelperTest.create("A7-M5");
        // The run refers to bill 21041, which the test saves only after the first retry, so this
        // run ends with a failed log.
        WorkBenchExecuteHelper.execute(ids.get(0), 21010L, WorkBenchExecuteHelperTest.params(21010L, 21041L, "A7-M5"));
        Object logId = WorkBenchExecuteHelperTest.lastLog().getPkValue();
        // A7-U does not see the log in the list, while admin does.
        assertFalse(run("login A7-U", "list upm_wb_exelog").contains("id=" + logId + ","));
        // Takes the printed line of this log by its id.
        String line = Arrays.stream(run("login admin ORG1", "list upm_wb_exelog").split("\n"))
            .filter(l -> l.contains("] id=" + logId + ",")).findFirst().get();
        // The row index is the number in brackets at the start of the line, so "[3] id=..." gives
        // 3.
        String row = line.substring(line.indexOf('[') + 1, line.indexOf(']'));
        String out = run("select list " + row, "op repeatexe");
        // Retried before the bill exists, the log stays failed.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog").getString("status"));

        // Saves the missing bill with status A, so the next retry can go on to completion.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_srcbill");
        bill.set("id", 21041L);
        bill.set("billno", "A7-IN3");
        bill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        out = run("select list " + row, "op repeatexe");
        assertTrue(out.contains("success: 重试成功"), out);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog");
        assertEquals("A", log.getString("status"));
        assertEquals(2, log.getDynamicObjectCollection("entry").size());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(21041L, "demo_srcbill").getString("billstatus"));
        // The master file is expected to have two move tracks after the retry.
        assertEquals(2, QueryServiceHelper.query("upm_movetrack", "id", new QFilter("masterfileid", "=", ids.get(0)).toArray()).size());
        // A further retry on a log that already succeeded is refused with a tip.
        assertTrue(run("select list " + row, "op repeatexe").contains("tip: 只有执行状态是失败才能重试。"));
    }

    @Test
    void retriesABusinessOperationThatFailedAfterItsSaveStepOnTheSameBill() {
        TestData.load("a7.json");
        List<Long> ids = WorkBenchExecuteHelperTest.create("A7-M9");
        // The bill is saved without an id or status set.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_srcbill");
        bill.set("billno", "A7-IN9");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        JSONObject def = Meta.def("demo_srcbill");
        // Removing audit from the bill definition makes the run fail at that operation.
        Object audit = def.getJSONObject("operations").remove("audit");
        Store.get().register(def);
        try {
            WorkBenchExecuteHelper.execute(ids.get(0), 21010L, WorkBenchExecuteHelperTest.params(21010L, (Long)bill.getPkValue(), "A7-M9"));
        } finally {
            def.getJSONObject("operations").put("audit", audit);
            Store.get().register(def);
        }
        Object logId = WorkBenchExecuteHelperTest.lastLog().getPkValue();
        // The run left a failed log.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog").getString("status"));
        String out = run("list upm_wb_exelog");
        run("select list " + rowOf(out, "id=" + logId + ","), "op repeatexe");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog").getString("status"));
        // After the retry, this same bill reaches status C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "demo_srcbill").getString("billstatus"));
        // As in the first test, the master file ends with two move tracks.
        assertEquals(2, QueryServiceHelper.query("upm_movetrack", "id", new QFilter("masterfileid", "=", ids.get(0)).toArray()).size());
    }

    @Test
    void retriesAPushThatFailedAtSubmitOnEveryBillItMade() {
        TestData.load("a7.json");
        List<Long> ids = WorkBenchExecuteHelperTest.create("A7-M15");
        // Applies action 21010 to A7-M15 before the push action 21011 runs.
        MasterfileHelper.handleAction("upm_masterfile", 21010L, new ArrayList<>(List.of(Map.of("number", "A7-M15"))), false, false);
        // Two source bills share remark A7-P15, so the target bills made from them can be queried
        // by that remark.
        DynamicObject[] bills = {BusinessDataServiceHelper.newDynamicObject("demo_srcbill"), BusinessDataServiceHelper.newDynamicObject("demo_srcbill")};
        bills[0].set("remark", "A7-P15");
        bills[1].set("remark", "A7-P15");
        SaveServiceHelper.save(bills);
        JSONObject def = Meta.def("demo_tarbill");
        // Removing submit from demo_tarbill makes the push fail at submit.
        Object submit = def.getJSONObject("operations").remove("submit");
        Store.get().register(def);
        try {
            // The push parameters hold one map whose id list names both source bills.
            WorkBenchExecuteHelper.execute(ids.get(0), 21011L, List.<Object[]>of(new Object[] {Map.of("id", List.of(bills[0].getPkValue(), bills[1].getPkValue()))}));
        } finally {
            def.getJSONObject("operations").put("submit", submit);
            Store.get().register(def);
        }
        Object logId = WorkBenchExecuteHelperTest.lastLog().getPkValue();
        assertEquals("B", BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog").getString("status"));
        run("select list " + rowOf(run("list upm_wb_exelog"), "id=" + logId + ","), "op repeatexe");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog").getString("status"));
        String out = run("query demo_tarbill billstatus remark = A7-P15");
        // Both target bills exist, and neither is still in status A after the retry.
        assertTrue(out.contains("2 rows") && !out.contains("billstatus=A"), out);
    }

    @Test
    void retriesAPrintActionWhoseAuditFailedOnTheAuditAlone() {
        TestData.load("a7.json");
        TestData.load("w8.json");
        // Adds master file W8-M6, used with action 23080.
        Store.get().loadData(JSON.parseObject("""
            {"upm_masterfile": [{"id": 23036, "number": "W8-M6", "material": 21020, "org": 9101, "masterrelation": 23020,
              "mainstatus": 9301, "status": "C", "enable": "1"}]}"""));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_srcbill");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        JSONObject def = Meta.def("demo_srcbill");
        Object audit = def.getJSONObject("operations").remove("audit");
        Store.get().register(def);
        try {
            // Two parameter arrays: the first holds the entity, action id and master file number;
            // the second holds the id of the new bill, whose audit operation is missing.
            WorkBenchExecuteHelper.execute(23036L, 23080L, List.of(new Object[] {"upm_masterfile", 23080L, List.of(Map.of("number", "W8-M6"))},
                new Object[] {Map.of("id", List.of(bill.getPkValue()))}));
        } finally {
            def.getJSONObject("operations").put("audit", audit);
            Store.get().register(def);
        }
        Object logId = WorkBenchExecuteHelperTest.lastLog().getPkValue();
        run("select list " + rowOf(run("list upm_wb_exelog"), "id=" + logId + ","), "op repeatexe");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(logId, "upm_wb_exelog").getString("status"));
        // After the retry, the log succeeds and the bill ends in status C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "demo_srcbill").getString("billstatus"));
    }
}
