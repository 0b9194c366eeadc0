/*
 * Checks the business-operation service form upm_bizopservice. It tests how the action type
 * switches fields, how its F7 lookups depend on the source entity, and that changing or clearing
 * the source entity drops the choices made for the old one. Each test loads its data, drives the
 * form with console commands and checks the printed lines.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

class UpmBizOpServiceBasePluginTest extends ConsoleTest {

    @Test
    void layoutLookupsAndOperationPickerOfAService() {
        TestData.load("s5.json");
        // The first f7 botprule runs before any source entity is set and is cancelled; the second
        // finds one rule.
        String out = run("open upm_bizopservice", "set number S5-BIZOP", "set actiontype PUSH", "f7 botprule",
            "set srcobj demo_srcbill", "f7 botprule", "f7 printtemplate", "set isasync false");
        assertTrue(out.contains("items printlang: [zh_CN=中文（简体）, en_US=English]"));
        // PUSH shows botprule and hides opname.
        assertTrue(out.contains("visible botprule = true") && out.contains("visible opname = false"));
        assertTrue(out.contains("f7 botprule cancelled"));
        assertTrue(out.contains("f7 botprule: 1 rows\n  id=S5-RULE,"));
        assertTrue(out.contains("f7 printtemplate: 1 rows\n  id=24001,"));
        // Setting isasync to false disables pushstatus, and these are the last two lines printed.
        assertTrue(out.endsWith("isasync = false\nenable pushstatus = false\n"));

        // BIZOP shows the operation picker, and show entryentity lists the operations of
        // demo_srcbill.
        out = run("set actiontype BIZOP", "set srcobj demo_srcbill", "click opname", "show entryentity");
        assertTrue(out.contains("visible opname = true") && out.contains("visible botprule = false"));
        // Row of the audit operation in the printed list, used to select it.
        int audit = rowOf(out, "op=audit");
        out = run("select entryentity " + audit, "click btnok", "op save");
        assertTrue(out.contains("op save: success"), out);
        // Reads the saved op key and source entity back from the stored record.
        DynamicObject saved = QueryServiceHelper.queryOne("upm_bizopservice", "op, opname, srcobj",
            new QFilter("number", "=", "S5-BIZOP").toArray());
        assertEquals("audit", saved.getString("op"));
        assertEquals("demo_srcbill", saved.getString("srcobj"));

        // SERVICE clears op and srcobj and shows mservice, so the print template lookup then stops
        // with a tip asking for a source entity.
        out = run("set actiontype SERVICE", "f7 printtemplate");
        assertTrue(out.contains("op = \n") && out.contains("srcobj = null") && out.contains("visible mservice = true"));
        assertTrue(out.contains("tip: 请先选择来源实体。\nf7 printtemplate cancelled"));
    }

    @Test
    void anotherSourceEntityDropsTheTemplateAndOperationPickedForTheFirst() {
        TestData.load("s5.json");
        String out = run("open upm_bizopservice", "set actiontype PRINT", "set srcobj demo_srcbill", "set printtemplate #24001",
            "set srcobj demo_tarbill", "show printtemplate");
        // Switching to another source entity clears the template chosen for the first.
        assertTrue(out.endsWith("printtemplate = null\n"), out);
        out = run("set actiontype BIZOP", "set srcobj demo_srcbill", "click opname", "select entryentity 0", "click btnok",
            "set srcobj demo_tarbill", "show op");
        // The op picked from row 0 for demo_srcbill, save, is emptied when the source entity
        // changes.
        assertTrue(out.contains("op = save\n") && out.endsWith("op = \n"), out);
    }
}
