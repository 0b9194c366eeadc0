/*
 * Round-trips configuration B4-CONF2 of upm_billconf through the list's export and import
 * commands. exported writes that one exported row to a temp file, wrapped under the entity key.
 * The first test imports the file unchanged and checks that the default numbers became ids again.
 * The second test changes one number to one that matches nothing and checks that the import saves
 * nothing.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

class UpmBillConfigListPluginTest extends ConsoleTest {

    @BeforeEach
    void data() {
        TestData.load("b4.json");
    }

    /** The exported record B4-CONF2, alone in a file of the data format. */
    private Path exported() throws IOException {
        // Export prints text before its JSON, so parsing starts at the first brace followed by a
        // newline.
        String out = run("export upm_billconf");
        JSONArray rows = JSON.parseObject(out.substring(out.indexOf("{\n"))).getJSONArray("upm_billconf");
        JSONObject mine = null;
        for (Object row : rows) {
            // Keeps the last matching row; mine stays null if no row is numbered B4-CONF2.
            mine = "B4-CONF2".equals(((JSONObject)row).getString("number")) ? (JSONObject)row : mine;
        }
        Path file = Files.createTempFile("b4", ".json");
        JSONObject data = new JSONObject();
        data.put("upm_billconf", new JSONArray(java.util.List.of(mine)));
        // Writes UTF-8 bytes, which Files.readString and the import then read back.
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static DynamicObject row(String entry) {
        // First row of the given entry on record 20010, the record the import assertions check.
        return BusinessDataServiceHelper.loadSingle(20010L, "upm_billconf").getDynamicObjectCollection(entry).get(0);
    }

    @Test
    void exportTurnsDefaultIdsIntoNumbersAndImportTurnsThemBack() throws IOException {
        Path file = exported();
        String text = Files.readString(file);
        // The defaults of both entries are exported as numbers, and no defvalid id field remains.
        assertTrue(text.contains("\"mainfdefvalnumber\":\"B4-LOC\"") && text.contains("\"trackdefvalnumber\":\"SHIP\"")
            && !text.contains("defvalid"), text);
        String out = run("import upm_billconf " + file);
        assertTrue(out.contains("import upm_billconf: 1 of 1 saved"), out);
        // The numbers come back as ids, stored as strings.
        assertEquals("20002", row("mainfentry").getString("mainfdefvalid"));
        assertEquals("9402", row("trackentry").getString("trackdefvalid"));
    }

    @Test
    void aDefaultNumberThatMatchesNothingDropsTheBill() throws IOException {
        Path file = exported();
        // Also changes the name text, so the last check shows whether the row was written.
        Files.writeString(file, Files.readString(file).replace("B4-LOC", "B4-NONE").replace("四号库位", "改过"));
        String out = run("import upm_billconf " + file);
        // The error names the mapped field caption, and the whole record is dropped.
        assertTrue(out.contains("import row 1: 单件更新配置主档字段映射【位置】默认值（编码）转换默认值（id）失败。 (failed)"), out);
        assertTrue(out.contains("import upm_billconf: 0 of 1 saved"), out);
        // The stored default name is unchanged.
        assertEquals("四号库位", row("mainfentry").getString("mainfdefval"));
    }
}
