/*
 * Runs the upm_workbench form through ConsoleTest's run, which takes console commands and returns
 * their output as text, and checks that text. Before each test the same data is loaded, the W8-U
 * user logs in to ORG1, and the first query's entry listing is kept in rows. select turns
 * master-file numbers into a select command with each number's row position in that listing, so no
 * test depends on row order. The tests cover the common filter and master-file link, the rows and
 * actions a selection offers, running actions, and extension data joined by a master combination
 * record that the test saves and then deletes.
 */
package kd.scmc.upm.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;
import kd.sdk.scmc.upm.extpoint.ExtDataDefineInfo;
import kd.sdk.scmc.upm.extpoint.IQueryDataPlugin;

/** J12 and J14: the workbench queries master files and runs the direct actions on the selected rows. */
public class UpmWorkbenchPluginTest extends ConsoleTest {

    /**
     * Entry listing from the setup query; select and the link test read row positions from it, and
     * it is rebuilt before every test.
     */
    private String rows;

    @BeforeEach
    void open() {
        TestData.load("a7.json");
        TestData.load("w8.json");
        run("login W8-U ORG1");
        // Open, query and print run as one call; the first test expects this listing to hold 4
        // rows.
        rows = run("open upm_workbench", "op query", "show entry");
    }

    /**
     * For example, select("W8-M1", "W8-M2") gives "select entry" followed by the row positions of
     * both numbers in rows; with no numbers it is just "select entry".
     */
    private String select(String... numbers) {
        StringBuilder sb = new StringBuilder("select entry");
        for (String n : numbers) {
            sb.append(' ').append(rowOf(rows, n));
        }
        return sb.toString();
    }

    @Test
    void queriesByFiltersAndCommonFilterAndOpensTheMasterFile() {
        assertTrue(rows.contains("qry_org=ORG1"), rows);
        assertTrue(rows.contains("entry: 4 rows"), rows);
        // The common filter form returns a filter on number = W8-M3 with its description, and the
        // next query narrows the entry to 1 row.
        String out = run("click commonfilter", "return {\"filterCondition\": {\"filterRow\": [{\"fieldName\": \"number\", "
            + "\"compareType\": \"=\", \"value\": [\"W8-M3\"]}]}, \"exprDesc\": \"主档编码 = W8-M3\"}", "op query", "show entry");
        assertTrue(out.contains("opened msbd_commonfilter {\"formula\":\"\",\"entitynumber\":\"upm_masterfile\"}"), out);
        assertTrue(out.contains("commonfilter = 主档编码 = W8-M3") && out.contains("entry: 1 rows"), out);
        // Row 0 is the only row left after the filter, so the link opens W8-M3 in view mode.
        out = run("hyperlink entry masterfile 0", "show number", "close");
        assertTrue(out.contains("opened upm_masterfile (view)") && out.contains("number = W8-M3"), out);
        // Clearing the filter brings back all 4 rows; a row click after choosing W8-LOAD leaves
        // the action empty, as the endsWith check shows.
        out = run("set commonfilter null", "op query", "show entry", "set action W8-LOAD", "rowclick entry 0");
        assertTrue(out.contains("filtervalue = null") && out.contains("entry: 4 rows") && out.endsWith("action = null\n"), out);
    }

    @Test
    void rolesLimitRowsLookupsAndTheActionsOfferedByState() {
        // W8-M4 is absent from the setup listing.
        assertFalse(rows.contains("W8-M4"), rows);
        assertTrue(run("f7 qry_material").contains("f7 qry_material: 1 rows"));
        // With nothing selected the action lookup offers 1 row, CRE1; selecting W8-M3 raises it to
        // 5 rows, and adding W8-M5 drops it to 3.
        String out = run("f7 action");
        assertTrue(out.contains("1 rows") && out.contains("CRE1"), out);
        // W8-HIDE must not be offered even though W8-CER is.
        out = run(select("W8-M3"), "f7 action");
        assertTrue(out.contains("5 rows") && out.contains("W8-CER") && !out.contains("W8-HIDE"), out);
        out = run(select("W8-M3", "W8-M5"), "f7 action");
        assertTrue(out.contains("3 rows") && out.contains("W8-PRT") && out.contains("W8-LOAD") && out.contains("W8-SIMPLE"), out);
    }

    @Test
    void runsPrintLoadCreateBillPushAndOpensTheActionForm() {
        // W8-M3 has no inbound-bill trace, so printing is refused and its status stays INSTOCK.
        String out = run(select("W8-M3"), "set action W8-PRT", "click exeop",
            "query upm_masterfile mainstatus.number number = W8-M3");
        assertTrue(out.contains("tip: 选中的主档不存在示例入库单的轨迹，不能执行打印操作。") && out.contains("=INSTOCK"), out);
        // Printing W8-M1 and W8-M2 together produces one attachment per source bill, moves W8-M1
        // to status OUT and sets W8-IN2's billstatus to C.
        out = run(select("W8-M1", "W8-M2"), "set action W8-PRT", "click exeop", "close", "close",
            "query upm_masterfile mainstatus.number number = W8-M1", "query demo_srcbill billstatus billno = W8-IN2");
        assertTrue(out.contains("attachId=demo_srcbill-23040.txt") && out.contains("attachId=demo_srcbill-23042.txt"), out);
        assertTrue(out.contains("mainstatus.number=OUT") && out.contains("billstatus=C"), out);

        // With one row, W8-LOAD opens the source bill itself (W8-IN1).
        out = run(select("W8-M1"), "set action W8-LOAD", "click exeop", "show billno", "close");
        assertTrue(out.contains("opened demo_srcbill") && out.contains("billno = W8-IN1"), out);
        // No action is set here, so W8-LOAD still applies; with two rows it opens a list of both
        // source bills instead of one form.
        out = run(select("W8-M1", "W8-M2"), "click exeop", "close");
        assertTrue(out.contains("opened list demo_srcbill") && out.contains("rows of demo_srcbill: 2"), out);

        // W8-CER creates a demo_cerbill that carries the remark and the selected master-file
        // number.
        out = run(select("W8-M1"), "set action W8-CER", "click exeop", "show", "close");
        assertTrue(out.contains("opened demo_cerbill") && out.contains("remark=W8 生成") && out.contains("upmnumber=W8-M1"), out);
        // W8-M1 stays selected, so the push carries its number into the target bill.
        out = run("set action W8-PUSH", "click exeop", "show", "close");
        assertTrue(out.contains("opened demo_tarbill") && out.contains("upmnumber=W8-M1"), out);

        // W8-HIDE is refused with the tip that the action's form setting is missing or disabled.
        assertTrue(run(select("W8-M1"), "set action W8-HIDE", "click exeop").contains("tip: 动作界面配置不存在或已禁用。"));
    }

    /** An extension registered in META-INF/services: rows of demo_srcbill keyed by master-file number. */
    public static class UpmNumberExt implements IQueryDataPlugin {
        @Override
        public List<ExtDataDefineInfo> getExtDataInfo(IDataModel model) {
            // Two fixed rows, so a join on this data can yield at most W8-M1 and W8-M3.
            List<Map<String, Object>> rows = List.of(Map.of("upmnumber", "W8-M1"), Map.of("upmnumber", "W8-M3"));
            return List.of(new ExtDataDefineInfo("demo_srcbill", new DataSet(List.of("upmnumber"), rows), List.of("upmnumber")));
        }
    }

    @Test
    void extensionDataJoinsTheQueryByItsMasterCombinationConfiguration() {
        // The record maps the master file's number to demo_srcbill's upmnumber, which is the key
        // field the extension returns.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("msbd_mastercombcfg");
        cfg.set("masterfilemeta", "upm_masterfile");
        cfg.set("masteraddition", "demo_srcbill");
        cfg.set("masterfield", "number");
        cfg.set("additionalfield", "upmnumber");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        try {
            String out = run("op query", "show entry");
            // Only the two extension numbers remain out of 4 rows; the trailing comma stops W8-M1
            // from also matching a longer number that starts with it.
            assertTrue(out.contains("entry: 2 rows") && out.contains("masterfile=W8-M1,") && out.contains("masterfile=W8-M3,"), out);
        } finally {
            // Deleted in finally so the setup query of later tests sees all 4 rows again, even
            // when the assertion fails.
            DeleteServiceHelper.delete("msbd_mastercombcfg", new QFilter("id", "=", cfg.getPkValue()).toArray());
        }
    }

    @Test
    void theMasterFileLinkOpensTheClickedRow() {
        // W8-M1 is selected, yet each link opens the row that was clicked; after a bare "select
        // entry" the link to W8-M2 still opens W8-M2.
        String out = run(select("W8-M1"), "hyperlink entry masterfile " + rowOf(rows, "W8-M3"), "show number", "close",
            "select entry", "hyperlink entry masterfile " + rowOf(rows, "W8-M2"), "show number");
        assertTrue(out.contains("number = W8-M3") && out.endsWith("number = W8-M2\n"), out);
    }
}
