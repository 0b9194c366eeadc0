/*
 * Drives the action-form configuration form upm_actionformcfg through console commands and checks
 * both what it prints and the records it saves. Each test opens the form, fills header fields and
 * showentry rows, and clicks pickers that open the mscommon_colstree_select tree. The next command
 * answers the tree with a return line built by node. The @BeforeEach loads the same two data files
 * before every test, and the last test also adds one master action through Store before it opens
 * the form. Checks on a tree look only at the output after the most recent tree opened, which from
 * finds.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;
import standin.Store;

class UpmActionFormCfgEditPluginTest extends ConsoleTest {

    @BeforeEach
    void data() {
        TestData.load("a7.json");
        TestData.load("c6.json");
    }

    /**
     * Builds the console reply that picks one tree node, using the id as its text too; node("org")
     * gives return [{"id":"org","text":"org"}].
     */
    private static String node(String id) {
        return "return [{\"id\":\"" + id + "\",\"text\":\"" + id + "\"}]";
    }

    /** The text after the last line that starts so. */
    private static String from(String out, String start) {
        // If the marker never appears, lastIndexOf gives -1 and substring throws, so the test
        // stops here rather than at a later assertion.
        return out.substring(out.lastIndexOf(start));
    }

    @Test
    void aCreateBillConfigurationMadeOnTheFormSaves() {
        // The form type is set before the row is added, and clicking fieldname on row 0 opens the
        // field tree for demo_srcbill.
        String out = run("open upm_actionformcfg", "set number C6-CFG1", "set masteraction A7-SHIP",
            "set formtype upm_createbillactionform", "addrow showentry", "set showentry.entitytype 0 demo_srcbill",
            "click fieldname");
        // For the create-bill form type, the mapping, balance field and show-entry panels become
        // visible.
        assertTrue(out.contains("visible mappingcfg,balfieldname,showentryap = true"), out);
        String tree = from(out, "opened mscommon_colstree_select");
        // The tree parameters are printed as JSON inside a string, so the ids are matched with
        // backslash-escaped quotes.
        assertTrue(tree.contains("\\\"id\\\":\\\"org\\\"") && tree.contains("\\\"id\\\":\\\"upmnumber\\\""), tree);
        // Row 0 picks org and takes the first list entry as its default; row 1 picks remark and
        // gets its default typed in a small form; a save is then tried before the mapping or
        // balance field is set.
        out = run(node("org"), "click defaultvalname", "select list 0", "return",
            "addrow showentry", "set showentry.entitytype 1 demo_srcbill", "click fieldname", node("remark"),
            "click defaultvalname", "set remark 六号备注", "click btnok", "op save", "click balfieldname");
        // A default picked from a list is stored as the id the list returned, while the name
        // column keeps the text shown.
        assertTrue(out.contains("showentry[0].defaultvalname = 组织一") && out.contains("showentry[0].defaultval = 9101"), out);
        assertTrue(out.contains("showentry[1].defaultval = 六号备注"), out);
        // Saving without mappingcfg or balfieldname reports both as required.
        assertTrue(out.contains("映射配置不能为空。") && out.contains("余额字段不能为空。"), out);
        tree = from(out, "opened mscommon_colstree_select");
        // The balance field tree offers lotnum and upmnumber but not baseqty, so it does not list
        // every field of the bill.
        assertTrue(tree.contains("lotnum") && tree.contains("upmnumber") && !tree.contains("baseqty"), tree);
        // Once the balance field and the mapping are filled, the same record saves.
        out = run(node("lotnum"), "set mappingcfg C6-MAP", "op save");
        assertTrue(out.contains("op save: success"), out);
        // Reloads the saved record to check that tree picks are stored as field keys: balfieldkey
        // from the balance pick and fieldkey of row 0 from its first pick.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("upm_actionformcfg", new QFilter("number", "=", "C6-CFG1").toArray());
        assertEquals("lotnum", cfg.getString("balfieldkey"));
        assertEquals("org", cfg.getDynamicObjectCollection("showentry").get(0).getString("fieldkey"));
    }

    @Test
    void eachFormTypeShowsItsFieldsAndTheSaveRulesHold() {
        // A row is added before the push form type is chosen, yet the printed showentry has 0 rows
        // and its panel is hidden.
        String out = run("open upm_actionformcfg", "set number C6-CFG2", "set masteraction C6-SPUSH", "addrow showentry",
            "set formtype upm_pushactionform", "show showentry", "click balfieldname");
        assertTrue(out.contains("visible showentryap = false") && out.contains("showentry: 0 rows"), out);
        // For a push form the balance tree is built on demo_tarbill, while the simple form below
        // uses demo_srcbill.
        assertTrue(from(out, "opened mscommon_colstree_select").contains("demo_tarbill"), out);
        // Saving a push form whose master action is A7-SHIP reports a type mismatch, and the empty
        // showentry is reported as required.
        out = run("close", "set masteraction A7-SHIP", "set formtype upm_pushactionform", "op save");
        assertTrue(out.contains("主档动作与表单类型不匹配。") && out.contains("显示字段不能为空。"), out);
        out = run("set formtype upm_simpleationform", "click balfieldname");
        assertTrue(from(out, "opened mscommon_colstree_select").contains("demo_srcbill"), out);
        // A row whose fieldkey is not a field of its entity fails with a message that counts rows
        // from 1, and the row no longer counts as empty.
        out = run("close", "addrow showentry", "set showentry.entitytype 0 demo_srcbill", "set showentry.fieldkey 0 nosuch", "op save");
        assertTrue(out.contains("第1行字段标识不存在。") && !out.contains("显示字段不能为空。"), out);
        // other_form shows otherformid, requires it on save, and saves once it is set.
        out = run("set formtype other_form", "op save", "set otherformid demo_tarbill", "op save");
        assertTrue(out.contains("visible otherformid = true"), out);
        // The output must end with the success line, so the second save is the last thing printed.
        assertTrue(out.contains("其他表单不能为空。") && out.endsWith("op save: success: 保存成功\n"), out);
    }

    @Test
    void emptyRowsAndAMissingActionGetMessages() {
        String out = run("open upm_actionformcfg", "set number C6-CFG3", "set formtype upm_pushactionform", "op save",
            "addrow showentry", "click fieldname", "click defaultvalname");
        // An empty master action gets a mismatch message but no error line.
        assertTrue(out.contains("主档动作与表单类型不匹配。") && !out.contains("error:"), out);
        // Clicks on a row that has no entity type give tips instead of opening trees.
        assertTrue(out.contains("tip: 当前行实体类型为空") && out.contains("tip: 当前行实体类型或字段名称为空"), out);
    }

    @Test
    void aPushConfigurationFindsThePushPastAnEntryWithoutService() {
        // The first entry row of this master action has no bizopservice and the second has one, so
        // the push service must be found past the empty row.
        Store.get().loadData(JSON.parseObject("""
            {"upm_masteraction": [{"id": 25004, "number": "C6-GAP", "name": "空行下推", "enable": "1",
              "entryentity": [{"eispreset": false}, {"bizopservice": 25002}]}]}"""));
        String out = run("open upm_actionformcfg", "set masteraction C6-GAP", "set formtype upm_pushactionform", "click balfieldname");
        assertTrue(out.contains("visible showentryap = false"), out);
        assertTrue(from(out, "opened mscommon_colstree_select").contains("demo_tarbill"), out);
    }
}
