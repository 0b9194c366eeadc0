/*
 * Runs workbench actions on master files through their action forms, and checks what each form
 * shows and what the action leaves in the data. Before each test, user F9-U logs in with ORG1, the
 * workbench is queried, and its printed entry listing is kept in rows. exe selects the entry rows
 * of the given master file numbers from that listing, sets the action, clicks exeop and returns
 * all printed output, including the opened form. The test then fills the form, confirms it and
 * queries the affected entities, and ran checks that the form returned true and reported success.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;
import standin.Store;

/** J13: the workbench's actions through the action forms, which inherit upm_actionform_tpl. */
public class UpmActionFormTplPluginTest extends ConsoleTest {

    /**
     * Row positions found in this listing hold only until the workbench is queried again, so the
     * last test refreshes it after adding master files.
     */
    private String rows;

    @BeforeEach
    void open() {
        TestData.load("a7.json");
        TestData.load("w8.json");
        TestData.load("f9.json");
        run("login F9-U ORG1");
        rows = run("open upm_workbench", "op query", "show entry");
    }

    /**
     * Puts the rows of all given numbers into one select command, so several master files are
     * selected together, as in "select entry 2 3".
     */
    private String exe(String action, String... numbers) {
        StringBuilder sb = new StringBuilder("select entry");
        for (String n : numbers) {
            sb.append(' ').append(rowOf(rows, n));
        }
        return run(sb.toString(), "set action " + action, "click exeop", "show");
    }

    private static void ran(String out) {
        // Both the form's return value and the action's success message must appear.
        assertTrue(out.contains("returns true") && out.contains("success: 执行操作成功"), out);
    }

    @Test
    void simpleFormShowsConfiguredFieldsChecksRequiredOnesAndRunsTheAction() {
        String out = exe("F9-SIMPLE", "F9-M1");
        // The simple form opens with single selection, the action id and the master file id as its
        // parameters.
        assertTrue(out.contains("opened upm_simpleationform {\"multiple\":\"0\",\"actionid\":26080,\"masterfileid\":26031"), out);
        // qty is disabled, and the form is filled from source bill F9-IN1.
        assertTrue(out.contains("enable qty = false") && out.contains("billno=F9-IN1, qty=2"), out);
        // Setting the disabled qty is refused; confirming without the required remark gives a tip
        // that names it; clicking billno opens the demo_srcbill list.
        out = run("set qty 3", "click btnok", "click billno");
        // The row of F9-IN4 is looked up in the list that was just printed, and returning fills
        // billno with it.
        out += run("select list " + rowOf(out, "F9-IN4"), "return");
        assertTrue(out.contains("refused: qty is disabled") && out.contains("tip: 请按要求填写“remark”。"), out);
        assertTrue(out.contains("opened list demo_srcbill") && out.contains("billno = F9-IN4"), out);
        // After confirming, the test queries the master file's main status and remark, and the
        // status of its execution log.
        out = run("set remark 已检", "click btnok", "query upm_masterfile mainstatus.number,remark number = F9-M1",
            "query upm_wb_exelog status masterfile.number = F9-M1");
        ran(out);
        assertTrue(out.contains("mainstatus.number=OUT, remark=已检") && out.contains("status=A"), out);
    }

    @Test
    void createBillFormCreatesTheBillWithConfiguredAndBalanceValues() {
        // The create-bill form opens with the remark configured for the action.
        assertTrue(exe("F9-CB", "F9-M2").contains("remark=F9 生成"));
        String out = run("set remark 九号", "click btnok",
            "query demo_cerbill billstatus,remark,billentry.upmnumber,billentry.qty billentry.upmnumber = F9-M2",
            "query upm_movetrack billtype,billno masterfileid.number = F9-M2");
        ran(out);
        // The new bill has status B and carries the typed remark, the master file number and
        // quantity 1.
        assertTrue(out.contains("billstatus=B, remark=九号, billentry.upmnumber=F9-M2, billentry.qty=1"), out);
        // A move track row is written for the new bill; only the prefix of its number is checked.
        assertTrue(out.contains("billtype=demo_cerbill, billno=CERBILL-"), out);
    }

    @Test
    void pushFormFillsFromTheSourceBillAndPushesByTheRule() {
        // The push form is filled from source bill F9-IN3, with the action's remark.
        assertTrue(exe("F9-PS", "F9-M3").contains("billno=F9-IN3, remark=F9 下推"));
        String out = run("click btnok", "query demo_tarbill billstatus,remark,billentry.upmnumber billentry.upmnumber = F9-M3");
        ran(out);
        assertTrue(out.contains("billstatus=B, remark=F9 下推, billentry.upmnumber=F9-M3"), out);
    }

    @Test
    void changeAgainstFormRefusesSeveralMasterFilesAndPassesItsOptions() {
        // Selecting two master files still opens the form; the refusal only comes on confirm, with
        // a message that batch charge-against is not supported.
        assertTrue(exe("F9-CA", "F9-M3", "F9-M4").contains("opened upm_changeagainstform"));
        assertTrue(run("click btn_ok", "close").contains("error: 不支持批量冲销操作"));
        assertTrue(exe("F9-CA", "F9-M4").contains("number=F9-M4"));
        // With one master file, the date and reason go into the run: the log's inparameter records
        // isChargeAgainst as "1" along with the reason, and source bill F9-IN4 ends in status C.
        String out = run("set cadate 2024-05-01", "set careason 错单", "click btn_ok",
            "query demo_srcbill billstatus billno = F9-IN4", "query upm_wb_exelog entry.inparameter masterfile.number = F9-M4");
        ran(out);
        assertTrue(out.contains("billstatus=C") && out.contains("\"isChargeAgainst\":\"1\"") && out.contains("\"careason\":\"错单\""), out);
    }

    @Test
    void simpleFormOpensForAMasterFileWithNoSourceBill() {
        // F9-M2 has no source bill, yet the form opens with the master file's values and prints no
        // error.
        String out = exe("F9-SIMPLE", "F9-M2");
        assertTrue(out.contains("masterfile=F9-M2, masteraction=F9-SIMPLE, qty=2") && !out.contains("error"), out);
    }

    @Test
    void simpleActionTracksTheSourceBillOfEachMasterFileWhateverItsType() {
        // Adds two master files whose move tracks point to bills of different types, demo_srcbill
        // and demo_cerbill.
        Store.get().loadData(JSON.parseObject("""
            {"upm_masterfile": [{"id": 26035, "number": "F9-M5", "material": 26010, "org": 9101, "masterrelation": 26020,
              "mainstatus": 9301, "status": "C", "enable": "1"}, {"id": 26036, "number": "F9-M6", "material": 26010, "org": 9101,
              "masterrelation": 26020, "mainstatus": 9301, "status": "C", "enable": "1"}],
             "demo_cerbill": [{"id": 26046, "billno": "F9-CB6", "billstatus": "B", "org": 9101}],
             "upm_movetrack": [{"id": 26053, "masterfileid": 26035, "billtype": "demo_srcbill", "billid": 26040, "billno": "F9-IN1"},
              {"id": 26054, "masterfileid": 26036, "billtype": "demo_cerbill", "billid": 26046, "billno": "F9-CB6"}]}"""));
        // Queries the workbench again so that rows includes the new master files.
        rows = run("op query", "show entry");
        exe("F9-SIMPLE", "F9-M5", "F9-M6");
        String out = run("set remark 五六", "click btnok", "query upm_movetrack billtype,billno masterfileid.number = F9-M5");
        ran(out);
        // F9-M5 ends with two track rows, and none has an empty billtype.
        assertTrue(out.contains("2 rows") && !out.contains("billtype=,"), out);
    }
}
