/*
 * Operation picker for the business-processing service. It reads a formId from the "params" custom
 * parameter and lists that entity's entity-type operations in the "entryentity" grid, one key and
 * display name per row. On OK it returns the first selected row's key and name to the parent as a
 * JSON string and closes.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 业务处理服务的操作选择表单插件
 *
 */
public class BizOpFormPlugin extends AbstractFormPlugin {
    /** 按钮确定的Key：btnok */
    private static final String BTNOK = "btnok";
    // ============基本事件=============

    /**
     * 注册事件
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened to; the grid selection is read when it is clicked.
        super.registerListener(e);
        addClickListeners(BTNOK);
    }

    /**
     * 界面数据加载完毕
     *
     * @param e 事件参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        // The rows are built here rather than on creation, so they are rebuilt each time data is
        // bound.
        super.afterBindData(e);
        // 读取主数据对象编码
        JSONObject jsonObject =
                (JSONObject)this.getView().getFormShowParameter().getCustomParam("params");
        // A missing "params" parameter makes jsonObject null and this call fail.
        String formId = jsonObject.getString("formId");
        // 获取实体的操作
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
        // 构建可填入表格控件的集合
        TableValueSetter valueSetter = new TableValueSetter();
        // Each qualifying operation adds one value to "op" and one to "opname", so the two columns
        // stay aligned row by row.
        for (Map<String, Object> op : ops) {
            String opType = (String)op.get("type");
            // 只取实体操作
            if (OperationTypeCache.isEntityOperation(opType)) {
                String opKey = (String)op.get("key");// 操作标识
                valueSetter.addField("op", opKey);
                Map<String, String> mapLocaleString = (Map<String, String>)op.get("name");
                // The key is used as the display name when the operation has no localized name
                // map.
                String opName = opKey;
                if (mapLocaleString != null) {
                    opName = LocaleString.fromMap(mapLocaleString).toString();
                }
                valueSetter.addField("opname", opName);// 操作名称
            }
        }

        // 填充表格控件
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // All collected rows are created in one batch call, and updateView then refreshes the grid
        // so they appear.
        model.batchCreateNewEntryRow("entryentity", valueSetter);
        // 刷新控件
        getView().updateView("entryentity");
    }

    /**
     * 点击事件
     *
     * @param e 事件参数
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        // Other clicks fall through the switch without action.
        String key = ((Control)e.getSource()).getKey();
        switch (key) {
            case BTNOK: // 确定
                this.handleBtnokEvent();
                break;
        }
    }

    // ===========================================分割线===============================================

    private void handleBtnokEvent() {
        // 获取所选行json
        JSONObject result = this.getSelectedRowsInfo();
        // With no selection the form just closes, so the parent's callback gets no return data.
        if (result.isEmpty()) {
            this.getView().close();
        } else {
            // 返回所选行
            this.getView().returnDataToParent(result.toJSONString());
            this.getView().close();
        }

    }

    /**
     * Returns an empty object when nothing is selected, which handleBtnokEvent treats as "close
     * without data".
     */
    private JSONObject getSelectedRowsInfo() {
        JSONObject result = new JSONObject();
        EntryGrid grid = this.getView().getControl("entryentity");
        IDataModel model = this.getModel();
        int[] selectedRows = grid.getSelectRows();
        if (selectedRows.length == 0) {
            return result;
        }
        // Only the first selected row counts; with rows 2 and 5 selected, only row 2's op and
        // opname are returned.
        result.put("op", model.getValue("op", selectedRows[0]));
        result.put("opname", model.getValue("opname", selectedRows[0]));
        return result;
    }

}
