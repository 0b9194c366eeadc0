/*
 * Base-data plugin for a master-data service definition. Clicking the service name or method opens
 * the upm_servicefac picker, which is given the business cloud and app numbers and, for a method,
 * the chosen service name. The picker's returned values are then written back. Changing the app,
 * cloud or name clears the values that depend on it, and iscus controls whether factorypre is
 * shown.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * The picker is opened from click and its result is handled in closedCallBack.
 */
public class MasterServiceBasePlugin extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据是否允许管理预制服务工厂
        getView().setVisible((Boolean)this.getModel().getValue("iscus"), "factorypre");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("servicename");
        addClickListeners("servicemethod");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the change set is read.
        Object value = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "servicename":
                // A new service name invalidates the method picked for the old one, so the method
                // is cleared.
                this.getModel().setValue("servicemethod", "");
                break;
            case "bizapp":
                // A null new app is ignored by bizAppChanged, so clearing the app keeps the cloud,
                // name and method.
                this.bizAppChanged((DynamicObject)value);
                break;
            case "iscus":
                // The last case has no break because it is the last in the switch.
                getView().setVisible((Boolean)value, "factorypre");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "servicename":
            case "servicemethod":
                this.showForm(key);
                break;
        }
    }

    private void showForm(String key) {
        IDataModel model = this.getModel();
        // 设置回调函数
        CloseCallBack closeBack = new CloseCallBack(this, "");
        DynamicObject bizApp = (DynamicObject)model.getValue("bizapp");
        DynamicObject bizCloud = (DynamicObject)model.getValue("bizcloud");
        String serviceName = (String)model.getValue("servicename");
        JSONObject jsonObject = new JSONObject();
        // The checks run in order: clicking the method with a blank name shows "select the service
        // name first" even when the app is also empty.
        if ("servicemethod".equals(key) && StringUtils.isBlank(serviceName)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择服务名称。", "MasterServiceBasePlugin_2", "scmc-upm-form"));
            return;
        }
        if (bizApp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务应用。", "MasterServiceBasePlugin_0", "scmc-upm-form"));
            return;
        }
        if (bizCloud == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("业务云不能为空。", "MasterServiceBasePlugin_1", "scmc-upm-form"));
            return;
        }
        // Only a method pick is limited to the current service name.
        if ("servicemethod".equals(key)) {
            jsonObject.put("serviceName", serviceName);
        }
        // Both references are sent as their "number" values, not as their ids.
        jsonObject.put("bizCloud", bizCloud.getString("number"));
        jsonObject.put("bizApp", bizApp.getString("number"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("upm_servicefac");
        showParameter.getCustomParams().put("params", jsonObject);
        showParameter.setCloseCallBack(closeBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * A null app returns early so the dependent fields are left unchanged.
     */
    private void bizAppChanged(DynamicObject app) {
        if (app == null) {
            return;
        }
        IDataModel model = this.getModel();
        // The cloud follows the new app, and the name and method are cleared because they belong
        // to the old app.
        model.setValue("bizcloud", app.getDynamicObject("bizcloud"));
        model.setValue("servicename", "");
        model.setValue("servicemethod", "");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        // The return data is read as a JSON object string; a null parse result or an empty object
        // ends the handler without changes.
        String returnData = (String)e.getReturnData();
        JSONObject info = JSON.parseObject(returnData);
        if (info == null || info.isEmpty()) {
            return;
        }
        String serviceName = info.getString("serviceName");
        String serviceMethod = info.getString("serviceMethod");
        // Blank returned values are skipped, so a method pick that returns only serviceMethod
        // keeps the current service name.
        if (StringUtils.isNotBlank(serviceName)) {
            model.setValue("servicename", serviceName);
        }

        if (StringUtils.isNotBlank(serviceMethod)) {
            model.setValue("servicemethod", serviceMethod);
        }
    }
}
