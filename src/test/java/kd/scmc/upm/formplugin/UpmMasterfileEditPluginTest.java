/*
 * Creates master file J16-A with one action through MasterfileHelper.handleAction, then applies a
 * second action to it. It opens the file's form and checks that both tracks appear in entryentity.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.business.masterfile.MasterfileHelper;

class UpmMasterfileEditPluginTest extends ConsoleTest {

    @Test
    void showsTheTracksOfAMasterfile() {
        Map<String, Object> ope = new HashMap<>(Map.of("number", "J16-A", "material", 9201L, "org", 9101L));
        // The call with flag true supplies material and org along with the number; the second call
        // passes only the number, with false.
        MasterfileHelper.handleAction("upm_masterfile", 9401L, new ArrayList<>(List.of(ope)), true, false);
        MasterfileHelper.handleAction("upm_masterfile", 9402L, new ArrayList<>(List.of(new HashMap<>(Map.of("number", "J16-A")))), false, false);
        String out = run("open upm_masterfile J16-A");
        assertTrue(out.contains("entryentity: 2 rows"));
        // Each track row shows its action, and the SHIP row shows the resulting main status OUT.
        assertTrue(out.contains("action_t=CRE") && out.contains("action_t=SHIP, mainstatus_t=OUT"));
    }
}
