/*
 * Saves one upm_role form with both fields blank, then name blank, then number blank, then both
 * filled, and queries to confirm a single ROLE-T was saved.
 */
package kd.scmc.upm.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;

class UpmRoleSaveOPTest extends ConsoleTest {

    @Test
    void saveNamesEachBlankFieldAndSavesAGoodRole() {
        String out = run("open upm_role", "op save", "set number ROLE-T", "set name null", "op save", "set number null",
            "set name 测试角色", "op save", "set number ROLE-T", "op save", "query upm_role number number = ROLE-T");
        // The first save, with both fields blank, names both fields in one message; the indented
        // lines that follow are the single-field failures.
        assertTrue(out.contains("请按要求填写“编码”、“名称”。"));
        assertTrue(out.contains("  请按要求填写“名称”。"));
        assertTrue(out.contains("  请按要求填写“编码”。"));
        assertTrue(out.contains("op save: success") && out.contains("query upm_role: 1 rows"));
    }
}
