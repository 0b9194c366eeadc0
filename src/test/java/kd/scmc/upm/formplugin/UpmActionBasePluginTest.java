/*
 * Tests the master action form's entry rules on action ACT10 through the console. Preset rows
 * refuse edits and deletion. The bizopservice lookup offers push service PUSH1 only to some rows,
 * depending on what the other rows hold.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;

class UpmActionBasePluginTest extends ConsoleTest {

    @Test
    void presetRowsAreLockedAndLaterRowsOfferOnlyServices() {
        // Both the edit and the delete of preset row 0 are refused. The lookup is then opened on
        // the added row 2, and after isworkbenche is set the entry shows one row.
        String out = run("open upm_masteraction ACT10", "set entryentity.bizopservice 0 SVC2", "delrow entryentity 0",
            "addrow entryentity", "f7 bizopservice 2", "set isworkbenche true", "show entryentity");
        assertTrue(out.contains("refused: bizopservice is disabled"));
        assertTrue(out.contains("tip: 系统预设数据不允许删除。"));
        // The lookup listing is cut between its header and the next visibility line, so only the
        // offered services are searched.
        String f7 = out.substring(out.indexOf("f7 bizopservice:"), out.indexOf("visible advconap = true"));
        assertTrue(f7.contains("SVC2") && !f7.contains("PUSH1"));
        assertTrue(out.contains("entryentity: 1 rows"));
    }

    @Test
    void anEditableRowTakesAPushWhenNoOtherRowHoldsOne() {
        // Editable row 1's lookup offers PUSH1, and setting the row's service is accepted.
        String out = run("open upm_masteraction ACT10", "f7 bizopservice 1", "set entryentity.bizopservice 1 SVC2");
        assertTrue(out.contains("PUSH1"));
        assertTrue(out.contains("entryentity[1].bizopservice = SVC2"));
        assertFalse(out.contains("refused"));
    }

    @Test
    void aPresetRowSelectedSecondStopsTheDeleteAndAPushBelowLimitsTheRowsAbove() {
        // delrow selects rows 1 and then preset row 0. The preset row alone cancels the whole
        // delete.
        String out = run("open upm_masteraction ACT10", "delrow entryentity 1 0", "set entryentity.bizopservice 1 SVC2",
            "addrow entryentity", "set entryentity.bizopservice 2 PUSH1", "f7 bizopservice 1");
        assertTrue(out.contains("tip: 系统预设数据不允许删除。\ndelete cancelled"), out);
        // With PUSH1 on row 2, row 1's lookup no longer offers PUSH1.
        assertFalse(out.substring(out.indexOf("f7 bizopservice:")).contains("PUSH1"), out);
    }
}
