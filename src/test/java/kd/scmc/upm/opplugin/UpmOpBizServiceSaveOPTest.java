/*
 * Keeps one unsaved upm_bizopservice form and switches its action type between saves, checking
 * that each failure lists just the fields that type requires, in order, until SERVICE saves once a
 * microservice is set.
 */
package kd.scmc.upm.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;

class UpmOpBizServiceSaveOPTest extends ConsoleTest {

    @Test
    void eachActionTypeRequiresItsFields() {
        String out = run("open upm_bizopservice", "set number S5-V", "set actiontype PUSH", "set pushstatus null", "op save");
        // endsWith pins the whole message list, so an extra or reordered message also fails.
        assertTrue(out.endsWith("失败\n  来源实体不能为空。\n  转换规则不能为空。\n  下推后状态不能为空。\n"), out);
        out = run("set actiontype BIZOP", "op save");
        assertTrue(out.endsWith("失败\n  来源实体不能为空。\n  操作不能为空。\n"), out);
        out = run("set actiontype PRINT", "op save");
        assertTrue(out.endsWith("失败\n  来源实体不能为空。\n  打印模板不能为空。\n  打印语言不能为空。\n"), out);
        out = run("set actiontype SERVICE", "op save");
        // SERVICE does not ask for a source entity.
        assertTrue(out.endsWith("失败\n  微服务不能为空。\n"), out);
        out = run("set mservice UPDATE-MASTER", "op save");
        assertTrue(out.contains("op save: success"), out);
    }
}
