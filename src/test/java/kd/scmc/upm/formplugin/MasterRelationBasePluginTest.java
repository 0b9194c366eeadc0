/*
 * Drives the master relation form through the console. Picking the status field for an entry row
 * opens the field tree and saves the returned choice. A preset relation has its save button
 * disabled.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.ConsoleTest;

class MasterRelationBasePluginTest extends ConsoleTest {

    @Test
    void picksAStatusFieldFromTheTreeForTheFocusedRow() {
        // The return line answers the tree page with the chosen node. Its id is saved as
        // updstafield and its text as updstafieldno.
        String out = run("open upm_masterrelation R2", "focus entryentity 0", "click updstafieldno",
            "return [{\"id\":\"secondarystatus\",\"text\":\"辅助状态\"}]", "op save");
        // Only the output between the tree page opening and its return is searched, so field names
        // printed elsewhere do not count.
        String tree = out.substring(out.indexOf("opened mscommon_colstree_select"), out.indexOf("returns"));
        // The tree offers both status fields but not the material field.
        assertTrue(tree.contains("mainstatus") && tree.contains("secondarystatus") && !tree.contains("material"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(9551L, "upm_masterrelation").getDynamicObjectCollection("entryentity").get(0);
        assertEquals("secondarystatus", row.getString("updstafield"));
        assertEquals("辅助状态", row.getString("updstafieldno"));
    }

    @Test
    void aPresetRelationCannotBeSaved() {
        // The click on bar_save is refused because the form disabled the button when RP opened.
        String out = run("open upm_masterrelation RP", "click bar_save");
        assertTrue(out.contains("enable bar_save = false"));
        assertTrue(out.contains("refused: bar_save is disabled"));
    }
}
