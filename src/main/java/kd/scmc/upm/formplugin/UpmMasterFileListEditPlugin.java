/*
 * Drives the master file list: rows are limited to the orgs and materials maintained by the
 * current user's roles, and the "updremark" operation opens a modal form for editing remarks on
 * the selected rows. openUpdRemark passes the selected primary keys to that form as JSON text and
 * registers a close callback. When the modal closes, closedCallBack matches the callback id and
 * refreshes the list so edited remarks show.
 */
package kd.scmc.upm.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scmc.upm.business.RoleDataIsolationHelper;

/**
 * 主档列表界面，可修改更新备注字段的插件
 */
public class UpmMasterFileListEditPlugin extends AbstractListPlugin {
    /** 更新备注 */
    private static final String UPDREMARK = "updremark";
    /** 更新备注</br> 更新备注的弹框回调 */
    private static final String UPDREMARK_CB = "updremark_cb";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取当前用户角色所维护的组织和物料
        List<Long> userRoleList = RoleDataIsolationHelper.getUserRoleList();
        // Org and material lists are both derived from the same role list fetched above.
        List<Long> roleOrgList = RoleDataIsolationHelper.getRoleOrgList(userRoleList);
        List<Long> roleVehicleList = RoleDataIsolationHelper.getRoleVehicleList(userRoleList);
        // 按当前用户角色对应的组织与物料过滤
        QFilter qFilter = new QFilter("org", "in", roleOrgList);
        // The two conditions are joined with AND, so a row must match an allowed org and an
        // allowed material.
        qFilter.and("material", "in", roleVehicleList);
        e.addCustomQFilter(qFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // Handled after the operation has run, so the modal opens only once the platform has
        // processed the updremark operation.
        switch (itemKey) {
            case UPDREMARK:
                openUpdRemark();
                break;
        }
    }

    private void openUpdRemark() {
        IFormView view = this.getView();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        // The set removes duplicate keys; each primary key is cast to Long, so the list's key must
        // be a long value.
        Set<Long> masterfileIds = new HashSet<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            Long masterfileId = (Long)row.getPrimaryKeyValue();
            masterfileIds.add(masterfileId);
        }
        // With nothing selected a tip is shown and no form opens.
        if (masterfileIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "UpmMasterFileListEditPlugin_0", "scmc-upm-form"));
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("formId", "upm_updateremark");
        // 需要在弹框获取的参数
        paramMap.put("masterfileIds", SerializationUtils.toJsonString(masterfileIds));
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(paramMap);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id must equal UPDREMARK_CB for closedCallBack to refresh the list.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, UPDREMARK_CB));
        view.showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case UPDREMARK_CB:
                BillList billList = this.getControl("billlistap");
                // The list is refreshed on every close of the modal, whatever it returned.
                billList.refresh();
                break;
        }
    }

}
