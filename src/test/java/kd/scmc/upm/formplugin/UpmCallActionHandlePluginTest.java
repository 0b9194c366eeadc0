/*
 * Drives upm_callaction, the call-action page. It first checks the configuration, then validates
 * and executes audit on bill A7-IN2 of demo_srcbill, and then runs an action on master file A7-M6.
 * The file's mainstatus id is read after each step.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

/** J3: the call-action test page runs J2 on a bill and J1 on a master file. */
class UpmCallActionHandlePluginTest extends ConsoleTest {

    /**
     * Reads the mainstatus id of the master file with that number straight from the stored data.
     */
    private static long mainstatus(String number) {
        return QueryServiceHelper.queryOne("upm_masterfile", "mainstatus", new QFilter("number", "=", number).toArray())
            .getLong("mainstatus");
    }

    @Test
    void runsBillOperationsAndTheActionsTheStatusAllows() {
        TestData.load("j2.json");
        TestData.load("a7.json");
        // checkcfg, billopevalid and billopeexec are clicked in this order for the same bill and
        // operation.
        String out = run("open upm_callaction", "set billtype demo_srcbill", "set billno A7-IN2", "set operate audit",
            "click checkcfg", "click billopevalid", "click billopeexec");
        assertTrue(out.contains("success: 分录标识billentry:配置编码[BC-DEMO]."), out);
        assertTrue(out.contains("success: 执行校验成功。"), out);
        assertTrue(out.contains("success: 执行操作成功。"), out);
        // Checked before the action runs, so it records the status that the audit left.
        assertEquals(9301L, mainstatus("A7-M6"));

        out = run("set masterfile A7-M6", "f7 action");
        // The action lookup offers exactly two actions for this master file.
        assertTrue(out.contains("f7 action: 2 rows") && out.contains("A7-SHIP") && out.contains("A7-AUDSHIP"), out);
        assertFalse(run("set action A7-SHIP", "click execaction").contains("error"));
        assertEquals(9302L, mainstatus("A7-M6"));
        // A second click after the run reports that master file and action must not be empty, so
        // both are empty after a run.
        assertTrue(run("click execaction").contains("error: 单件主档和动作不能为空。"));
    }
}
