/*
 * Saves upm_billconf records through the platform's save operation and compares the resulting
 * messages, in order, with expected lists; an empty list means the save passed. cfg builds the
 * header with a source bill, the create flag and an action id, row adds one mapping row to the
 * main-file or track entry, and save collects the messages. j1.json is loaded once for the whole
 * class.
 */
package kd.scmc.upm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.upm.TestData;

class UpmBillConfigSaveOpTest {

    @BeforeAll
    static void data() {
        TestData.load("j1.json");
    }

    private static DynamicObject cfg(boolean iscreate) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("upm_billconf");
        cfg.set("srcbillobj", "demo_srcbill");
        cfg.set("iscreate", iscreate);
        cfg.set("action", 9401L);
        return cfg;
    }

    private static void row(DynamicObject cfg, String entry, String col, String srctype, String src) {
        DynamicObject row = cfg.getDynamicObjectCollection(entry).addNew();
        // The column prefix comes from the entry name: "mainfentry" gives mainfcol, mainfsrctype
        // and mainfsrcbillcol; any other name, such as "trackentry", gives the track columns.
        String p = entry.startsWith("mainf") ? "mainf" : "track";
        row.set(p + "col", col);
        row.set(p + "srctype", srctype);
        row.set(p + "srcbillcol", src);
    }

    private static List<String> save(DynamicObject cfg) {
        OperationResult r = SaveServiceHelper.saveOperate("upm_billconf", new DynamicObject[] {cfg}, OperateOption.create());
        List<String> messages = new ArrayList<>();
        // Messages keep the order the result yields them, which the assertEquals calls depend on.
        r.getAllErrorOrValidateInfo().forEach(i -> messages.add(i.getMessage()));
        return messages;
    }

    @Test
    void creatingNeedsMaterialAndOrgMappingsAndEachRowItsSourceAndAnExistingField() {
        // With create set and no rows, exactly the material and org mapping messages appear.
        assertEquals(List.of("创建主档的单据必须配置物料字段的映射。", "创建主档的单据必须配置组织字段的映射。"), save(cfg(true)));
        // Create is off, so only the per-row checks below report anything.
        DynamicObject cfg = cfg(false);
        // Main row 1 has type A with a blank source and fails on the source; row 2 fails only
        // because nosuchfield does not exist, and its type B with a blank source raises no source
        // message.
        row(cfg, "mainfentry", "remark", "A", "");
        row(cfg, "mainfentry", "nosuchfield", "B", "");
        // A source of a single space counts as blank; row numbers restart at 1 in each entry.
        row(cfg, "trackentry", "billno", "A", " ");
        row(cfg, "trackentry", "identcode", "A", "billno");
        assertEquals(List.of("主档字段映射行1 来源取值类型为源单字段时来源单据字段不能为空。", "主档字段映射行2 主档实体标识不存在。",
            "轨迹字段映射行1 来源取值类型为源单字段时来源单据字段不能为空。", "轨迹字段映射行2 轨迹实体标识不存在。"), save(cfg));
    }

    @Test
    void aCompleteConfigurationSaves() {
        DynamicObject cfg = cfg(true);
        // Material maps from an entry-level source path, which passes like the header fields org
        // and billno.
        row(cfg, "mainfentry", "material", "A", "billentry.material");
        row(cfg, "mainfentry", "org", "A", "org");
        row(cfg, "trackentry", "billno", "A", "billno");
        assertTrue(save(cfg).isEmpty());
    }
}
