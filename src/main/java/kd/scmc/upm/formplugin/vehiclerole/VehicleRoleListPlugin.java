/*
 * Handles the role list's four assign operations. Each one opens a modal dialog and passes it the
 * primary keys of the selected roles as "roleinfo" and the matching stored entity as "entity",
 * which RoleUserOrgVehicleModAddPlugin uses to load and replace assignments. When the dialog sends
 * back "true", the list shows a success message.
 */
package kd.scmc.upm.formplugin.vehiclerole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class VehicleRoleListPlugin extends AbstractListPlugin {
    /**
     * Maps each dialog form id to the entity key it edits. These keys must appear in
     * RoleUserOrgVehicleModAddPlugin.entityFieldMap, e.g. "upm_addroleorg" to "upm_roleorg" to
     * "orgid".
     */
    private Map<String, String> formEntityMap = new HashMap<String, String>(16) {{
        put("upm_adduserrole", "upm_userrole");
        put("upm_addroleorg", "upm_roleorg");
        put("upm_addrolematerialmod", "upm_rolematerial");
        put("upm_addroleaction", "upm_roleaction");
    }};

    private static final String ADDUSER = "adduser";
    private static final String ADDORG = "addorg";
    private static final String ADDMATERIALMOD = "addmaterialmod";
    private static final String ADDACTION = "addaction";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if (ADDUSER.equals(key) ||
                ADDORG.equals(key) ||
                ADDMATERIALMOD.equals(key) ||
                ADDACTION.equals(key)) {
            BillList billlist = this.getControl(BILLLISTAP);
            // With no rows selected the list is empty, and the dialog then returns before filling
            // any rows.
            List<Object> roleIds = billlist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if(ADDUSER.equals(key)){
                showDefineView("upm_adduserrole", ADDUSER, roleIds);
            }
            if(ADDORG.equals(key)){
                showDefineView("upm_addroleorg", ADDORG, roleIds);
            }
            if(ADDMATERIALMOD.equals(key)){
                showDefineView("upm_addrolematerialmod", ADDMATERIALMOD, roleIds);
            }
            if(ADDACTION.equals(key)){
                showDefineView("upm_addroleaction", ADDACTION, roleIds);
            }
        }
    }

    private void showDefineView(String formId, String opKey, List<Object> roleIds){
        FormShowParameter parameterShow = new FormShowParameter();
        parameterShow.setFormId(formId);
        parameterShow.setCustomParam("roleinfo", roleIds);
        parameterShow.setCustomParam("entity", formEntityMap.get(formId));
        // The callback's action id is the operation key, which closedCallBack matches to tell
        // these dialogs apart.
        parameterShow.setCloseCallBack(new CloseCallBack(this, opKey));
        parameterShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameterShow);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (ADDUSER.equals(actionId) ||
                ADDORG.equals(actionId) ||
                ADDMATERIALMOD.equals(actionId) ||
                ADDACTION.equals(actionId)) {
            String result = (String) evt.getReturnData();
            // Any other return value, including none, shows no message.
            if ("true".equals(result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功", "VehicleRoleListPlugin_0", "scmc-upm-form"));
            }
        }
    }
}
