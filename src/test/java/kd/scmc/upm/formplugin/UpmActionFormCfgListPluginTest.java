/*
 * Round-trips one action-form configuration through the list's export and import commands. In the
 * exported JSON, the defaults of showentry rows appear as numbers in defaultvalnumber, with no
 * defaultval key. Import turns those numbers back into ids on record 25010. A second import with a
 * number that matches nothing must save nothing and leave the stored rows as they were.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

class UpmActionFormCfgListPluginTest extends ConsoleTest {

    @BeforeEach
    void data() {
        TestData.load("a7.json");
        TestData.load("c6.json");
    }

    /**
     * Reads the showentry rows of record 25010, the record the import assertions check.
     */
    private static DynamicObjectCollection rows() {
        return BusinessDataServiceHelper.loadSingle(25010L, "upm_actionformcfg").getDynamicObjectCollection("showentry");
    }

    @Test
    void exportTurnsDefaultIdsIntoNumbersAndImportTurnsThemBack() throws IOException {
        String out = run("list upm_actionformcfg", "export upm_actionformcfg");
        JSONObject mine = null;
        // The export output has text before its JSON, so parsing starts at the first brace
        // followed by a newline; the loop keeps the last row numbered C6-CFG9 and leaves mine null
        // if there is none.
        for (Object row : JSON.parseObject(out.substring(out.indexOf("{\n"))).getJSONArray("upm_actionformcfg")) {
            mine = "C6-CFG9".equals(((JSONObject)row).getString("number")) ? (JSONObject)row : mine;
        }
        String text = mine.toJSONString();
        // A default with several values is exported as its numbers joined by a comma, as in
        // "admin,A7-U".
        assertTrue(text.contains("\"defaultvalnumber\":\"ORG1\"") && text.contains("\"defaultvalnumber\":\"六号\"")
            && text.contains("\"defaultvalnumber\":\"admin,A7-U\"") && !text.contains("\"defaultval\""), text);
        JSONObject data = new JSONObject();
        // Wraps the single row under the entity key, so the file has the same shape as the export.
        data.put("upm_actionformcfg", new JSONArray(java.util.List.of(mine)));
        Path file = Files.createTempFile("c6", ".json");
        Files.writeString(file, data.toJSONString());
        out = run("import upm_actionformcfg " + file);
        assertTrue(out.contains("import upm_actionformcfg: 1 of 1 saved"), out);
        assertEquals("9101", rows().get(0).getString("defaultval"));
        assertEquals("六号", rows().get(1).getString("defaultval"));
        // The comma-joined numbers come back as a JSON array of id strings.
        assertEquals("[\"9001\",\"21050\"]", rows().get(2).getString("defaultval"));

        // Swaps the org number for one that matches nothing and changes the name text, so the last
        // check shows whether anything was written.
        Files.writeString(file, data.toJSONString().replace("ORG1", "C6-NONE").replace("组织一", "改过"));
        out = run("import upm_actionformcfg " + file);
        // The conversion failure names the row's field caption, and the whole record is dropped.
        assertTrue(out.contains("import row 1: 动作界面字段配置【库存组织】默认值（编码）转换默认值（id）失败。 (failed)"), out);
        assertTrue(out.contains("import upm_actionformcfg: 0 of 1 saved"), out);
        // The name is still 组织一, so the failed import left the stored row unchanged.
        assertEquals("组织一", rows().get(0).getString("defaultvalname"));
    }
}
