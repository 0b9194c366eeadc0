/*
 * Helpers for dynamic-form plugins: one prepares the parameters of the tree-table selection page,
 * and two overloads attach before-F7-select listeners to base-data edit controls by key.
 */
package kd.scmc.upm.common.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态表单使用的辅助方法
 *
 */
public class FormUtil {
    /**
     * 显示树表的页面
     *
     * @param params
     *            参数
     * @param callBack
     * @return
     *         FormShowParameter
     */
    public static FormShowParameter readyColsTreePage(Map<String, ? extends Object> params,
            CloseCallBack callBack) {
        // The page is only prepared here; the caller must still show the returned parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscommon_colstree_select"); // 树表
        // 不显示标题栏
        showParameter.setShowTitle(false);

        // Entries are copied into the page's custom parameters, so later changes to params do not
        // reach it.
        showParameter.getCustomParams().putAll(params); // 定义树的参数
        showParameter.setCloseCallBack(callBack); // 定义关闭树的回调事件。
        // 定义树使用什么方式打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal); // 模式显示
        return showParameter;
    }

    /**
     * The listener doubles as the plugin whose controls are looked up, so it must be an
     * AbstractFormPlugin, or a KDBizException naming its simple class is thrown.
     */
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        if (form instanceof AbstractFormPlugin == false) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString(
                            "%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener",
                            "FormUtil_0", "scmc-upm-form"), form.getClass().getSimpleName()));
        }
        AbstractFormPlugin formPlugin = (AbstractFormPlugin)form;

        for (int i = 0; i < f7Name.length; ++i) {
            BasedataEdit f7 = formPlugin.getControl(f7Name[i]);
            // Keys with no matching control are skipped silently.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Use this overload when the listener object is separate from the plugin that owns the
     * controls; missing controls are skipped the same way.
     */
    public static void addF7Listener(AbstractFormPlugin form, BeforeF7SelectListener listener, String... f7Name) {
        for (int i = 0; i < f7Name.length; ++i) {
            BasedataEdit f7 = form.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }

}
