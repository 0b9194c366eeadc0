/*
 * Logs in as R10-U1, lists master files and checks that R10-MF1 appears but R10-MF2 and R10-MF3 do
 * not. It then updates the remark of the selected row through the updremark operation.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

class UpmMasterFileListEditPluginTest extends ConsoleTest {

    @Test
    void listsTheFilesOfTheUsersRolesAndUpdatesTheirRemark() {
        TestData.load("r10.json");
        String list = run("login R10-U1", "list upm_masterfile");
        int row = rowOf(list, "number=R10-MF1,");
        assertTrue(row >= 0 && !list.contains("R10-MF2") && !list.contains("R10-MF3"));
        // The first updremark, with nothing selected, gives a tip; after the row is selected it
        // opens upm_updateremark, which closes on OK.
        String out = run("op updremark", "select list " + row, "op updremark", "set remark 已检修", "click btnok");
        assertTrue(out.contains("tip: 请至少选择一条数据。") && out.contains("closed upm_updateremark"));
        // The list printed after the dialog closes shows the new remark on the same row.
        assertEquals(row, rowOf(out.substring(out.indexOf("closed")), "remark=已检修"));
    }
}
