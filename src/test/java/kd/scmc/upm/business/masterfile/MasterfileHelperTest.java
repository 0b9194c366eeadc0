/*
 * Tests MasterfileHelper.handleAction on fixture j1, where action 9401 creates master files and
 * 9402 ships them. The tests cover the fields a new file gets, the status and tracks after
 * shipping, the per-number errors returned under errmsg when success is "N", and refusals for a
 * disallowed status or an unknown number. With the last flag true, errors come back in the result;
 * with it false, a creation error throws instead.
 */
package kd.scmc.upm.business.masterfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.TestData;

class MasterfileHelperTest {

    private static final long CRE = 9401L;
    private static final long SHIP = 9402L;

    @BeforeAll
    static void data() {
        TestData.load("j1.json");
    }

    /**
     * With a material, the operation also sets org 9101 for creation. Without one, it only names
     * an existing file to act on.
     */
    private static Map<String, Object> ope(String number, Long material) {
        Map<String, Object> ope = new HashMap<>();
        ope.put("number", number);
        if (material != null) {
            ope.put("material", material);
            ope.put("org", 9101L);
        }
        return ope;
    }

    private static DynamicObject masterfile(String number) {
        return BusinessDataServiceHelper.loadSingle("upm_masterfile", new QFilter("number", "=", number).toArray());
    }

    @Test
    void createsThenMovesMasterfilesWithTracks() {
        // Wrapped in an ArrayList so the list passed in is mutable.
        List<Map<String, Object>> opes = new ArrayList<>(List.of(ope("J1-A", 9201L), ope("J1-B", 9201L)));
        Map<String, Object> created = MasterfileHelper.handleAction("upm_masterfile", CRE, opes, true, false);
        assertEquals("Y", created.get("success"));
        DynamicObject a = masterfile("J1-A");
        assertEquals(9201L, a.getLong("material_id"));
        assertEquals(9101L, a.getLong("org_id"));
        assertEquals(9301L, a.getLong("mainstatus_id"));
        // The main status, secondary status and relation ids all come from fixture j1.
        assertEquals(1629903545698480128L, a.getLong("secondarystatus_id"));
        assertEquals(9501L, a.getLong("masterrelation_id"));

        Map<String, Object> moved = MasterfileHelper.handleAction("upm_masterfile", SHIP,
            new ArrayList<>(List.of(ope("J1-A", null), ope("J1-B", null))), false, false);
        assertEquals("Y", moved.get("success"));
        assertEquals(9302L, masterfile("J1-B").getLong("mainstatus_id"));
        DynamicObjectCollection tracks = QueryServiceHelper.query("upm_movetrack", "action,mainstatus",
            new QFilter("masterfileid", "=", a.getPkValue()).toArray(), "id");
        // Creation writes the first track and shipping writes the second, so ordering by id puts
        // the ship track last with status 9302.
        assertEquals(2, tracks.size());
        assertEquals(SHIP, tracks.get(1).getLong("action"));
        assertEquals(9302L, tracks.get(1).getLong("mainstatus"));
    }

    @Test
    void reportsDuplicateNumberAndPlainMaterialWithoutSaving() {
        MasterfileHelper.handleAction("upm_masterfile", CRE, new ArrayList<>(List.of(ope("J1-D", 9201L))), true, false);
        // J1-D already exists and material 9202 is not set up for single-piece management. Both
        // errors come back keyed by number, and J1-E is not saved.
        Map<String, Object> result = MasterfileHelper.handleAction("upm_masterfile", CRE,
            new ArrayList<>(List.of(ope("J1-D", 9201L), ope("J1-E", 9202L))), true, true);
        assertEquals("N", result.get("success"));
        Map<?, ?> errs = (Map<?, ?>)result.get("errmsg");
        assertEquals("主档编码J1-D已经存在。", errs.get("J1-D"));
        assertEquals("物料未启用单件管理。", errs.get("J1-E"));
        assertEquals(null, masterfile("J1-E"));
        // With the last flag false, the same material error throws KDBizException instead of
        // returning "N".
        assertThrows(KDBizException.class, () -> MasterfileHelper.handleAction("upm_masterfile", CRE,
            new ArrayList<>(List.of(ope("J1-F", 9202L))), true, false));
    }

    @Test
    void refusesAnActionTheStatusDoesNotAllow() {
        MasterfileHelper.handleAction("upm_masterfile", CRE, new ArrayList<>(List.of(ope("J1-S", 9201L))), true, false);
        // J1-S moves to 9302 here, so shipping it again is refused with its current statuses named
        // in the message.
        MasterfileHelper.handleAction("upm_masterfile", SHIP, new ArrayList<>(List.of(ope("J1-S", null))), false, false);
        Map<String, Object> again = MasterfileHelper.handleAction("upm_masterfile", SHIP,
            new ArrayList<>(List.of(ope("J1-S", null), ope("J1-NONE", null))), false, true);
        Map<?, ?> errs = (Map<?, ?>)again.get("errmsg");
        assertEquals("主档当前状态为(\"出库\",\"初始\")，不允许进行\"发货\"。", errs.get("J1-S"));
        // An unknown number gets its own message next to the status refusal for J1-S.
        assertEquals("单件主档更新失败，找不到单件主档J1-NONE。", errs.get("J1-NONE"));
        assertEquals(9302L, masterfile("J1-S").getLong("mainstatus_id"));
    }
}
