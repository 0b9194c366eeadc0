/*
 * Backs a modal assignment dialog whose "entry" grid pairs a role with one assigned object (user,
 * organization, material model or action), chosen by the "entity" custom parameter. entityFieldMap
 * turns that entity key into the object field name. afterCreateNewData fills the grid from the
 * stored records of the roles passed in "roleinfo" and caches the first role id, which afterAddRow
 * and propertyChanged then put on new or edited rows. On btn_ok, beforeDoOperation cancels if any
 * role/object pair repeats. Otherwise afterDoOperation builds records from the complete rows, and
 * saveRoleAuthorities replaces the roles' stored records in one transaction before "true" goes
 * back to the opener.
 */
package kd.scmc.upm.formplugin.vehiclerole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class RoleUserOrgVehicleModAddPlugin extends AbstractFormPlugin {
    /**
     * Maps the entity key received as "entity" to the field that holds the assigned object; the
     * same name is used on the stored record and on the grid row, e.g. "upm_roleorg" gives
     * "orgid".
     */
    private Map<String, String> entityFieldMap = new HashMap<String, String>(16) {{
        put("upm_userrole", "userid");
        put("upm_roleorg", "orgid");
        put("upm_rolematerial", "materialmodid");
        put("upm_roleaction", "actionid");
    }};
    @Override
    public void registerListener(EventObject e) {
        //添加点击监听，用于监听自定义按钮的点击
        addClickListeners("btn_cannel", "btn_ok");
    }

    /**
     * 弹出分配页面确定按钮，校验明细是否重复
     */
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate source =  (AbstractOperate) e.getSource();
        String operateKey = source.getOperateKey();
        if ("btn_ok".equals(operateKey)) {
            //判断明细是否重复
            OperateOption option = source.getOption();
            FormShowParameter showParam = this.getView().getFormShowParameter();
            String entityId = (String) showParam.getCustomParam("entity");
            // Passes the entity key on to the operation through its option variable "entity".
            option.setVariableValue("entity", entityId);
            //重复校验
            Map<String, Integer> uniqueData = new HashMap<>(16);
            // Row numbers start at 1 so they match the numbers a user sees in the grid.
            int rowIndex = 1;
            DynamicObjectCollection roleList = this.getModel().getEntryEntity("entry");
            String fieldSymbol = entityFieldMap.get(entityId);
            boolean hasDuplicate = false;
            String tipMsg = "";
            for (DynamicObject row : roleList) {
                DynamicObject fieldObj = row.getDynamicObject(fieldSymbol);
                // Empty rows are skipped but still counted, so the message gives the rows' own
                // numbers. A repeat is the same object for the same role.
                if (fieldObj == null){rowIndex++;continue;}
                // The key joins the role id and the object's primary key: role 5 with user 9 gives
                // "5_9", so the same user under another role is not a repeat.
                String uniqueId = row.get("roleid_id") + "_" + fieldObj.getPkValue();
                // Only the first row with a given key is stored, so each later repeat is reported
                // against that first row; rows 1, 3 and 4 with "5_9" give two lines, "3 with 1"
                // and "4 with 1".
                Integer existingRowIndex = uniqueData.get(uniqueId);
                if (existingRowIndex != null) {
                    if ("userid".equals(fieldSymbol)) {
                        tipMsg = tipMsg.concat(String.format(ResManager.loadKDString("分配用户第%1$d行与%2$d行重复，请删除重复项。", "RoleUserOrgVehicleModAddPlugin_1", "scmc-upm-form"), rowIndex, existingRowIndex));
                    } else if ("orgid".equals(fieldSymbol)){
                        tipMsg = tipMsg.concat(String.format(ResManager.loadKDString("分配组织第%1$d行与%2$d行重复，请删除重复项。", "RoleUserOrgVehicleModAddPlugin_2", "scmc-upm-form"), rowIndex, existingRowIndex));
                    } else if ("materialmodid".equals(fieldSymbol)){
                        tipMsg = tipMsg.concat(String.format(ResManager.loadKDString("分配单件模型第%1$d行与%2$d行重复，请删除重复项。", "RoleUserOrgVehicleModAddPlugin_3", "scmc-upm-form"), rowIndex, existingRowIndex));
                    } else if ("actionid".equals(fieldSymbol)){
                        tipMsg = tipMsg.concat(String.format(ResManager.loadKDString("分配单件动作第%1$d行与%2$d行重复，请删除重复项。", "RoleUserOrgVehicleModAddPlugin_4", "scmc-upm-form"), rowIndex, existingRowIndex));
                    }
                    tipMsg = tipMsg.concat("\n");
                    hasDuplicate = true;
                } else {
                    uniqueData.put(uniqueId, rowIndex);
                }
                rowIndex++;
            }
            // All repeats are shown together in one notification, and the btn_ok operation is
            // cancelled.
            if (hasDuplicate) {
                this.getView().showTipNotification(tipMsg);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Holds the primary keys of the roles selected in the list that opened this dialog.
        List<Long> roleIds = (List<Long>) showParam.getCustomParam("roleinfo");
        String entityId = (String) showParam.getCustomParam("entity");
        //当角色不为空时进行数据赋值
        if (roleIds == null || roleIds.size() <= 0) {return;}
        // Only the first selected role is cached, for new rows. The delete done on save covers
        // all selected roles.
        this.getView().getPageCache().put("roleid",String.valueOf(roleIds.get(0)));
        //数据初始化
        QFilter qfilter = new QFilter("roleid", "in", roleIds);
        // Each stored record of the selected roles becomes one grid row with its own role and
        // object. If no record exists, a single row with the first role is created so the grid
        // does not start empty.
        Map<Object, DynamicObject> roleMap = BusinessDataServiceHelper.loadFromCache(entityId, qfilter.toArray());
        if (roleMap != null && roleMap.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : roleMap.entrySet()) {
                DynamicObject roleAuthority = entry.getValue();
                DynamicObject roleObj = roleAuthority.getDynamicObject("roleid");
                DynamicObject entity = roleAuthority.getDynamicObject(entityFieldMap.get(entityId));
                int rowIndex = model.createNewEntryRow("entry");
                // The row takes the record's own role, which can differ from the cached first role
                // when several roles were selected.
                model.setValue("roleid",roleObj,rowIndex);
                model.setValue(entityFieldMap.get(entityId), entity, rowIndex);
            }
        } else {
            int rowIndex = model.createNewEntryRow("entry");
            model.setValue("roleid",roleIds.get(0),rowIndex);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (("entry").equals(name)) {
            // Each row added to "entry" gets the first selected role cached in afterCreateNewData;
            // rows added to other entries are left as they are.
            String roleId = this.getView().getPageCache().get("roleid");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.getModel().setValue("roleid",Long.valueOf(roleId),rowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is checked to decide whether the change is real.
        if (CommonUtils.isRealChanged(changeSet[0])) {
            switch (propertyName) {
                case "userid":
                case "roleid":
                case "materialmodid":
                case "actionid":
                    // Copies the current row's role onto every row in the change set, so rows
                    // filled in one batch share that role. A current row without a role has none
                    // to copy.
                    int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                    DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry");
                    DynamicObject currRow = entry.get(entryRowIndex);
                    if (currRow.getDynamicObject("roleid") == null) {break;}
                    long roleId = currRow.getDynamicObject("roleid").getLong("id");
                    for (int j = 0;j < changeSet.length;j++) {
                        int targetRow = changeSet[j].getRowIndex();
                        this.getModel().setValue("roleid", roleId,targetRow);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if ("btn_ok".equals(key)) {
            // Each grid row becomes a new record rather than reusing a loaded one, because
            // saveRoleAuthorities first deletes every existing record of the selected roles.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            List<DynamicObject> roleAuthorityList = new ArrayList<>(16);
            for (DynamicObject row : entryEntity) {
                FormShowParameter showParam = this.getView().getFormShowParameter();
                String entityId = (String) showParam.getCustomParam("entity");
                DynamicObject roleAuthority = BusinessDataServiceHelper.newDynamicObject(entityId);
                DynamicObject role = row.getDynamicObject("roleid");
                DynamicObject entity = row.getDynamicObject(entityFieldMap.get(entityId));
                // Rows with no role or no object selected are not saved.
                if (role == null || entity == null) {
                    continue;
                }
                // The role is stored by its long id, while the object is set as the whole row
                // object.
                roleAuthority.set("roleid",role.getLong("id"));
                roleAuthority.set(entityFieldMap.get(entityId),entity);
                roleAuthorityList.add(roleAuthority);
            }
            // If no row has both a role and an object, nothing is deleted or saved, and the prompt
            // names the kind of object that is missing.
            if (roleAuthorityList.size() > 0) {
                if (saveRoleAuthorities(roleAuthorityList)) {
                    // The string "true" is the value VehicleRoleListPlugin.closedCallBack checks
                    // before it shows its success message.
                    this.getView().returnDataToParent("true");
                    this.getView().close();
                }
            } else {
                FormShowParameter showParam = this.getView().getFormShowParameter();
                String entityId = (String) showParam.getCustomParam("entity");
                String fieldSymbol = entityFieldMap.get(entityId);
                if ("userid".equals(fieldSymbol)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择用户。", "RoleUserOrgVehicleModAddPlugin_7", "scmc-upm-form"));
                } else if ("orgid".equals(fieldSymbol)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RoleUserOrgVehicleModAddPlugin_5", "scmc-upm-form"));
                } else if ("materialmodid".equals(fieldSymbol)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料。", "RoleUserOrgVehicleModAddPlugin_6", "scmc-upm-form"));
                } else if ("actionid".equals(fieldSymbol)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单件动作。", "RoleUserOrgVehicleModAddPlugin_8", "scmc-upm-form"));
                }
            }
        }
    }

    /**
     * Replaces every stored record of the selected roles in the entity with the given list.
     * Returns false and shows the error when the delete or the save throws.
     */
    private boolean saveRoleAuthorities(List<DynamicObject> roleAuthorityList) {
        List<Long> roleIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("roleinfo");
        // The delete covers every role in "roleinfo", not only the roles left on rows, so a
        // selected role whose rows were all removed loses all its records.
        QFilter roleIdQFilter = new QFilter("roleid", "in", roleIds);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String entityId = (String) showParam.getCustomParam("entity");
        //开启事务
        try (TXHandle tx = TX.required(RoleUserOrgVehicleModAddPlugin.class.getName())){
            try {
                // Repeats the caller's non-empty check; with an empty list it returns true and
                // changes nothing.
                if (roleAuthorityList != null && roleAuthorityList.size() > 0) {
                    DeleteServiceHelper.delete(entityId, roleIdQFilter.toArray());
                    SaveServiceHelper.save(roleAuthorityList.toArray(new DynamicObject[]{}));
                }
                //提交事务
                return true;
            } catch (Exception saveEx) {
                //回滚事务
                tx.markRollback();
                // The notification adds the exception's stack frames as array text, not the
                // exception message.
                this.getView().showErrorNotification(ResManager.loadKDString("保存角色用户的时候出现了如下异常信息:", "RoleUserOrgVehicleModAddPlugin_0", "scmc-upm-form")+ Arrays.toString(saveEx.getStackTrace()));
                return false;
            }
        }
    }

}
