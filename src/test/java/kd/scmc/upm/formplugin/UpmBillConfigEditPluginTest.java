/*
 * Exercises the bill configuration form upm_billconf through console commands: its field trees,
 * its row checks and its save. It then checks the master file that a saved configuration creates.
 * Clicking a field opens mscommon_colstree_select, and the next command answers with a node built
 * by node. tree runs commands and returns the printed parameters of the last tree opened, so each
 * check sees a single picker. The first test passes a bill submit to
 * MasterfileHelper.handleByBillOperate and loads the master file that results.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;
import kd.scmc.upm.business.masterfile.MasterfileHelper;

class UpmBillConfigEditPluginTest extends ConsoleTest {

    @BeforeEach
    void data() {
        TestData.load("b4.json");
    }

    /** The tree the last click opened, as its printed parameters. */
    private String tree(String... lines) {
        String out = run(lines);
        // If no tree opened, lastIndexOf gives -1 and substring throws.
        return out.substring(out.lastIndexOf("opened mscommon_colstree_select"));
    }

    /**
     * Builds the console reply that picks one tree node, with its id and the text shown.
     */
    private static String node(String id, String text) {
        return "return [{\"id\":\"" + id + "\",\"text\":\"" + text + "\"}]";
    }

    @Test
    void aConfigurationMadeOnTheFormCreatesMasterFiles() {
        // Sets the source bill, entry and number field, operation submit and action CRE with
        // creation on, then saves once before any mapping exists. Rows 2 to 4 use source type B:
        // location's default is picked from a list, and remark and productdate are typed in a
        // small form. The track row with type A maps billno from billno, and a filter on billno
        // B4-IN1 is set before the final save.
        String out = run("open upm_billconf", "set number B4-CONF1", "set srcbillobj demo_srcbill",
            "click srcbillentry", node("billentry", "物料明细"), "click upmnumberfield", node("billentry.upmnumber", "UPM编号"),
            "set operate submit", "set action CRE", "set iscreate true", "op save",
            "addrow mainfentry", "click mainfcolno", node("material", "物料"), "click mainfsrcbillcolno", node("billentry.material", "物料"),
            "addrow mainfentry", "click mainfcolno", node("org", "组织"), "click mainfsrcbillcolno", node("org", "库存组织"),
            "addrow mainfentry", "click mainfcolno", node("location", "位置"), "set mainfentry.mainfsrctype 2 B",
            "click mainfdefval", "select list 0", "return",
            "addrow mainfentry", "click mainfcolno", node("remark", "备注"), "set mainfentry.mainfsrctype 3 B",
            "click mainfdefval", "set remark 由入库单建档", "click btnok",
            "addrow mainfentry", "click mainfcolno", node("productdate", "生产日期"), "set mainfentry.mainfsrctype 4 B",
            "click mainfdefval", "set productdate 2024-05-06", "click btnok",
            "addrow trackentry", "click trackcolno", node("billno", "单据编号"), "set trackentry.tracksrctype 0 A",
            "click tracksrcbillcolno", node("billno", "单据编号"),
            "set billfiltergrid {\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"B4-IN1\"]}]}", "op save");
        // The operate combo offers save, submit and audit.
        assertTrue(out.contains("items operate: [save=save, submit=submit, audit=audit]"), out);
        // The early save fails, because a configuration that creates master files must map the
        // material field.
        assertTrue(out.contains("创建主档的单据必须配置物料字段的映射。"), out);
        // The location picked from the list is stored as its id in mainfdefvalid, and the final
        // save succeeds.
        assertTrue(out.contains("mainfentry[2].mainfdefvalid = 20002") && out.contains("op save: success"), out);

        // Submitting bill 20001 of demo_srcbill through the helper is expected to create master
        // file B4-002 from the saved configuration.
        MasterfileHelper.handleByBillOperate("demo_srcbill", "submit", List.of(20001L));
        DynamicObject mf = BusinessDataServiceHelper.loadSingle("upm_masterfile", new QFilter("number", "=", "B4-002").toArray());
        // Material comes from the mapped bill field; location, remark and production date come
        // from the defaults on rows 2 to 4.
        assertEquals(9201L, mf.getLong("material_id"));
        assertEquals(20002L, mf.getLong("location_id"));
        assertEquals("由入库单建档", mf.getString("remark"));
        // Only the date part is compared, formatted as yyyy-MM-dd.
        assertEquals("2024-05-06", new java.text.SimpleDateFormat("yyyy-MM-dd").format(mf.getDate("productdate")));
    }

    @Test
    void thePickersOfferTheFieldsTheStrategiesKeep() {
        run("open upm_billconf", "set srcbillobj demo_srcbill");
        String entries = tree("click srcbillentry");
        // The entry tree lists entries such as billentry but none of their fields.
        assertTrue(entries.contains("\\\"id\\\":\\\"billentry\\\"") && !entries.contains("upmnumber"), entries);
        String number = tree(node("billentry", "物料明细"), "click upmnumberfield");
        // Once billentry is chosen, the number field tree offers billentry.upmnumber but neither
        // billno nor material.
        assertTrue(number.contains("billentry.upmnumber") && !number.contains("billno") && !number.contains("material"), number);
        // After row 0 maps material, the target tree for row 1 no longer offers material, and it
        // never offers mainstatus or the entryentity entry.
        String targets = tree("return", "addrow mainfentry", "click mainfcolno", node("material", "物料"), "addrow mainfentry", "click mainfcolno");
        assertTrue(targets.contains("remark") && !targets.contains("material") && !targets.contains("mainstatus")
            && !targets.contains("entryentity"), targets);
        String sources = tree(node("remark", "备注"), "click mainfsrcbillcolno");
        // For a remark target, the source tree offers header and entry fields such as billno and
        // billentry.upmnumber, but not org.
        assertTrue(sources.contains("\\\"billno\\\"") && sources.contains("billentry.upmnumber") && !sources.contains("org"), sources);
        // Focusing row 0 again, whose target is material, narrows the source tree to fields such
        // as billentry.material.
        String materials = tree("return", "focus mainfentry 0", "click mainfsrcbillcolno");
        assertTrue(materials.contains("billentry.material") && !materials.contains("remark"), materials);

        // Row 0 is first set to type B, which is refused because it maps material; it then gets
        // productdate, type B, a typed date default, and finally hand-typed text in mainfcolno.
        String out = run("return [{\"id\":\"billentry\",\"text\":\"物料明细\"}]", "show mainfentry",
            "set mainfentry.mainfsrctype 0 B", "click mainfcolno", node("productdate", "生产日期"), "set mainfentry.mainfsrctype 0 B",
            "click mainfdefval", "set productdate 2024-03-01", "click btnok", "set mainfentry.mainfcolno 0 手填");
        // Rows for material and org may take their value only from a source bill field.
        assertTrue(out.contains("error: 主档字段映射中物料和组织字段的来源取值类型只能是源单字段。"), out);
        // A date default is stored with a midnight time.
        assertTrue(out.contains("mainfentry[0].mainfdefval = 2024-03-01 00:00:00"), out);
        // Typing text into mainfcolno clears both the picked column and the default id.
        assertTrue(out.contains("mainfentry[0].mainfcol = null") && out.contains("mainfentry[0].mainfdefvalid = null"), out);
    }
}
