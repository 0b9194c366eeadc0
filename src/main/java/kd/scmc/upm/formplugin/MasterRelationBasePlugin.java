/*
 * Base-data plugin for a master relation. Its "updstafieldno" button opens a tree listing the
 * upm_masterfile fields that reference upm_masterstatus. The picked node is written back to the
 * current "entryentity" row, with its text going into updstafieldno and its id into updstafield.
 * Saving is disabled for preset records.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.upm.business.PageShowHelper;
import kd.scmc.upm.common.util.ColsTreeUtil;

/**
 * The click that opens the tree and the closed callback that handles its result are linked by the
 * close callback this plugin registers.
 */
public class MasterRelationBasePlugin extends AbstractBasePlugIn {

    /**
     * One key serves as the clickable control, the callback action id and the target field of the
     * node text.
     */
    private static final String UPDATE_STA_FIELD_KEY = "updstafieldno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(UPDATE_STA_FIELD_KEY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A preset record gets its save button disabled, and a non-preset one gets it enabled.
        Boolean isPreset = (Boolean)this.getModel().getValue("ispreset");
        getView().setEnable(Boolean.valueOf(!isPreset), "bar_save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case UPDATE_STA_FIELD_KEY:
                this.showMasterInfoCols();
                break;
        }
    }

    private void showMasterInfoCols() {
        // 显示树表
        Map<String, Object> params = new HashMap<>();
        // The tree is serialized to JSON and passed to the page as p_jsontree.
        params.put("p_jsontree", SerializationUtils.toJsonString(buildTree("upm_masterfile")));
        // 设置回调函数
        CloseCallBack closeBack = new CloseCallBack(this, UPDATE_STA_FIELD_KEY);
        PageShowHelper.showColsTreePage(this.getView(), "upm_masterfile", params, closeBack,
            this.getPluginName());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        IDataModel model = this.getModel();
        // The row index is read when the tree closes, so the value goes to whichever entry row is
        // current then.
        int index = model.getEntryCurrentRowIndex("entryentity");

        // 回调节点
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        // A null or empty selection leaves the row unchanged.
        if (data == null || data.isEmpty()) {
            return;
        }
        // Only the first selected node is used.
        JSONObject info = data.getJSONObject(0);
        // 填充对应的字段编码及字段名称
        model.setValue("updstafieldno", info.getString("text"), index);
        model.setValue("updstafield", info.getString("id"), index);
    }

    /**
     * 创建树对象
     *
     * @param entityNumber
     *            引用主数据的实体标识
     * @return
     */
    private TreeNode buildTree(String entityNumber) {
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityNumber);

        // The root id "0" must match the parent id given to each child node.
        String rootId = "0";
        TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        // 只处理基础资料字段
        for (IDataEntityProperty pro : meta.getProperties()) {
            if (pro instanceof BasedataProp) {
                String entityId = ((BasedataProp)pro).getBaseEntityId();
                // Only base-data fields whose base entity is upm_masterstatus become children, so
                // an entity with no such field gives a root with no children.
                if ("upm_masterstatus".equals(entityId)) {
                    /** 重要： 字段名称为 id， 字段编码为 text */
                    TreeNode node = new TreeNode(rootId, pro.getName(), pro.getDisplayName().getLocaleValue());
                    root.addChild(node);
                }
            }
        }
        return root;
    }
}
