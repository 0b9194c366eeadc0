/*
 * Tests master file creation driven by a bill's audit operation, using fixtures j1 and j2.
 * validByBillOperate maps bill ids to their error lines and leaves bills without errors out of the
 * map. handleByBillOperate creates the master files and writes move tracks that name the bill.
 */
package kd.scmc.upm.business.masterfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.TestData;

class MasterfileBillOperateTest {

    @BeforeAll
    static void data() {
        TestData.load("j1.json");
        TestData.load("j2.json");
    }

    @Test
    void validatesRowsThenCreatesOneMasterfilePerRow() {
        Map<Long, List<String>> infos = MasterfileHelper.validByBillOperate("demo_srcbill", "audit", List.of(9701L, 9702L));
        // Bill 9702's first material row lacks the material field that its configuration points
        // to, so it gets exactly one message, while 9701 has no key at all.
        assertEquals(List.of("物料明细第1行单据配置中对应的物料字段不能为空。"), infos.get(9702L));
        assertEquals(null, infos.get(9701L));

        MasterfileHelper.handleByBillOperate("demo_srcbill", "audit", List.of(9701L));
        DynamicObject mf = BusinessDataServiceHelper.loadSingle("upm_masterfile", new QFilter("number", "=", "J2-002").toArray());
        assertEquals(9201L, mf.getLong("material_id"));
        assertEquals(9301L, mf.getLong("mainstatus_id"));
        DynamicObject track = QueryServiceHelper.queryOne("upm_movetrack", "billtype,billid,billno,operate",
            new QFilter("masterfileid", "=", mf.getPkValue()).toArray());
        assertEquals("demo_srcbill", track.getString("billtype"));
        assertEquals(9701L, track.getLong("billid"));
        assertEquals("IN-001", track.getString("billno"));
        // Two tracks carry bill 9701, one per master file created from its rows.
        assertEquals(2, QueryServiceHelper.query("upm_movetrack", "id", new QFilter("billid", "=", 9701L).toArray()).size());
    }

    @Test
    void refusesABillThatTwoConfigurationsMatch() {
        // Bill 9703 matches two configurations and is refused with both configuration numbers.
        // 9701 still produces no key, so the map holds one entry.
        Map<Long, List<String>> infos = MasterfileHelper.validByBillOperate("demo_srcbill", "audit", List.of(9701L, 9703L));
        assertEquals(1, infos.size());
        assertEquals(List.of("同时匹配了多个配置规则:[BC-DEMO, BC-DEMO3]。"), infos.get(9703L));
    }
}
