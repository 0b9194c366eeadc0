/*
 * Drives the form that configures one business action: the type in actiontype decides which fields
 * show and which earlier entries are wiped, and the chosen source entity limits what can be
 * picked. After data binding, the print-language combo is filled and the layout for the stored
 * type is applied; changing the type applies the new layout and then resets the fields that type
 * does not use. Conversion-rule and print-template lookups are filtered by the source entity.
 * Clicking the operation name opens a modal picker, whose returned op and opname are written back
 * in the close callback. Each of these three lookups first needs a source entity and shows a tip
 * without one.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.scmc.upm.common.util.FormUtil;

/**
 * 说明：upm_bizop_service 服务 公用插件 执行改单服务，执行自定义服务
 */
public class UpmBizOpServiceBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener
{

    /**
     * Action id given to the close callback when showOpForm opens the operation picker.
     */
    private String UPDATE_OP_FIELD_KEY = "updopfieldno";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // A click on opname opens the operation picker; botprule and printtemplate go with this
        // plugin to FormUtil.addF7Listener, and beforeF7Select handles those two keys.
        this.addClickListeners(new String[]{"opname"});
        FormUtil.addF7Listener(this, new String[]{"botprule", "printtemplate"});

    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The combo is refilled on every bind before the stored type's layout is applied; a blank
        // action type leaves visibility as designed.
        this.initPrintLangCombo();
        IDataModel model = this.getModel();
        String actType = (String)model.getValue("actiontype");
        this.handleVisible(actType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set entry is read as the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("actiontype".equals(key))
        {
            // The layout is applied before the clear; a blank type does neither.
            this.handleVisible((String)newValue);
            this.clearChangeVal((String)newValue);
        }
        else if ("opname".equals(key))
        {
            // 操作名称 不能修改，且一旦清空 即清空op
            if (StringUtils.isBlank((String)newValue))
            {
                this.getModel().setValue("op", "");
            }
        }
        else if ("srcobj".equals(key))
        {
            // Conversion rules, print templates and operations are chosen by source entity, so
            // those picked for the old entity are dropped.
            this.getModel().setValue("botprule", null);
            this.getModel().setValue("printtemplate", null);
            this.getModel().setValue("opname", "");
        }
        else if ("isasync".equals(key))
        {
            // The flag is read back from the model. On every toggle pushstatus is editable only
            // while asynchronous and is reset to save either way: unticking after choosing another
            // status returns it to save and locks it.
            Boolean isAsync = (Boolean)this.getModel().getValue("isasync");
            this.getView().setEnable(isAsync, new String[]{"pushstatus"});
            this.getModel().setValue("pushstatus", "save");
        }

    }

    /**
     * Each branch sets srcobj and desc to null and pushstatus to save; isasync becomes false for
     * PRINT and LOAD and true for the other types. An unknown or blank type changes nothing.
     */
    private void clearChangeVal(String actType)
    {
        if (StringUtils.isBlank(actType))
        {
            return;
        }
        switch (actType)
        {
            case "PUSH":
                this.clearOpService();
                break;
            case "BIZOP":
                this.clearBotpService();
                break;
            case "SERVICE":
                this.clearPushAndOP();
                break;
            case "PRINT":
                this.clearNoPrint();
                break;
            case "LOAD":
                this.clearNoLoad();
                break;
            case "CERBILL":
                this.clearNoCreBill();
                break;
            default:
                break;
        }
    }

    /**
     * Delegates to one setter per type. Each setter sets the visibility of the same eight fields,
     * so switching types fully replaces the previous layout.
     */
    private void handleVisible(String actType)
    {
        IFormView view = this.getView();
        if (StringUtils.isBlank(actType))
        {
            return;
        }
        switch (actType)
        {
            case "PUSH":
                this.setPushVisible(view);
                break;
            case "BIZOP":
                this.setBizOpVisible(view);
                break;
            case "SERVICE":
                this.setServiceVisible(view);
                break;
            case "PRINT":
                this.setPrintVisible(view);
                break;
            case "LOAD":
                this.setLoadVisible(view);
                break;
            case "CERBILL":
                this.setCreBillVisible(view);
                break;
            default:
                break;
        }
        // Visibility alone never enables pushstatus, so for CERBILL with isasync ticked it is
        // enabled here, both on bind and on a type change.
        Boolean isAsync = (Boolean)this.getModel().getValue("isasync");
        // 生成单据操作 如果 选择了异步后 服务执行状态为可编辑
        if ("CERBILL".equals(actType) && isAsync)
        {
            this.getView().setEnable(true, new String[]{"pushstatus"});
        }
    }

    /**
     * Used for PRINT: keeps printtemplate and printlang, clears the operation, service, rule and
     * source fields, and turns asynchronous execution off.
     */
    private void clearNoPrint()
    {

        IDataModel model = this.getModel();
        model.setValue("opname", "");
        model.setValue("op", "");
        model.setValue("mservice", null);
        model.setValue("botprule", null);
        model.setValue("srcobj", null);
        model.setValue("desc", null);
        // 非特殊操作，默认不异步执行
        model.setValue("isasync", false);
        // 执行状态保存状态
        model.setValue("pushstatus", "save");
    }

    /**
     * PRINT layout: source entity, print template and print language only.
     */
    private void setPrintVisible(IFormView view)
    {
        view.setVisible(true, new String[]{"printtemplate"});
        view.setVisible(true, new String[]{"printlang"});
        view.setVisible(true, new String[]{"srcobj"});
        view.setVisible(false, new String[]{"botprule"});
        view.setVisible(false, new String[]{"pushstatus"});
        view.setVisible(false, new String[]{"opname"});
        view.setVisible(false, new String[]{"mservice"});
        view.setVisible(false, new String[]{"isasync"});
    }

    /**
     * Used for SERVICE: keeps mservice and clears the fields tied to a source entity, operation or
     * print. isasync is set to true, though this type hides it.
     */
    private void clearPushAndOP()
    {
        IDataModel model = this.getModel();
        model.setValue("opname", "");
        model.setValue("op", "");
        model.setValue("botprule", null);
        model.setValue("srcobj", null);
        model.setValue("desc", null);
        model.setValue("pushstatus", "save");
        model.setValue("printtemplate", null);
        // 异步
        model.setValue("isasync", true);
        model.setValue("printlang", "");
    }

    /**
     * Used for BIZOP: keeps op and opname and clears the service, rule, source and print fields.
     */
    private void clearBotpService()
    {
        IDataModel model = this.getModel();

        model.setValue("mservice", null);
        model.setValue("botprule", null);
        model.setValue("srcobj", null);
        model.setValue("desc", null);
        model.setValue("pushstatus", "save");
        model.setValue("printtemplate", null);
        model.setValue("isasync", true);
        model.setValue("printlang", "");
    }

    /**
     * Used for PUSH: keeps botprule and clears the operation, service, source and print fields.
     */
    private void clearOpService()
    {
        IDataModel model = this.getModel();
        model.setValue("opname", "");
        model.setValue("op", "");
        model.setValue("srcobj", null);
        model.setValue("desc", null);
        model.setValue("mservice", null);
        model.setValue("printtemplate", null);
        model.setValue("printlang", "");
        model.setValue("pushstatus", "save");
        model.setValue("isasync", true);
    }

    /**
     * Used for LOAD: clears every type-specific field, including the source entity, and turns
     * asynchronous execution off.
     */
    private void clearNoLoad()
    {
        IDataModel model = this.getModel();
        model.setValue("opname", "");
        model.setValue("op", "");
        model.setValue("botprule", null);
        model.setValue("srcobj", null);
        model.setValue("desc", null);
        model.setValue("mservice", null);
        model.setValue("printtemplate", null);
        model.setValue("pushstatus", "save");
        model.setValue("printlang", "");
        // 非特殊操作，默认不异步执行
        model.setValue("isasync", false);
    }

    /**
     * Used for CERBILL: clears the same fields as LOAD but leaves isasync true; this type shows
     * the asynchronous option.
     */
    private void clearNoCreBill()
    {
        IDataModel model = this.getModel();
        model.setValue("opname", "");
        model.setValue("op", "");
        model.setValue("botprule", null);
        model.setValue("srcobj", null);
        model.setValue("desc", null);
        model.setValue("mservice", null);
        model.setValue("printtemplate", null);
        model.setValue("pushstatus", "save");
        model.setValue("printlang", "");
        model.setValue("isasync", true);
    }

    /**
     * SERVICE layout: only the service field is shown.
     */
    private void setServiceVisible(IFormView view)
    {
        view.setVisible(false, new String[]{"srcobj"});
        view.setVisible(false, new String[]{"botprule"});
        view.setVisible(false, new String[]{"pushstatus"});
        view.setVisible(false, new String[]{"opname"});
        view.setVisible(true, new String[]{"mservice"});
        view.setVisible(false, new String[]{"printtemplate"});
        view.setVisible(false, new String[]{"printlang"});
        view.setVisible(false, new String[]{"isasync"});

    }

    /**
     * BIZOP layout: source entity and operation name.
     */
    private void setBizOpVisible(IFormView view)
    {
        view.setVisible(true, new String[]{"srcobj"});
        view.setVisible(false, new String[]{"botprule"});
        view.setVisible(false, new String[]{"pushstatus"});
        view.setVisible(true, new String[]{"opname"});
        view.setVisible(false, new String[]{"mservice"});
        view.setVisible(false, new String[]{"printtemplate"});
        view.setVisible(false, new String[]{"printlang"});
        view.setVisible(false, new String[]{"isasync"});
    }

    /**
     * PUSH layout: source entity, conversion rule, execution status and asynchronous flag.
     */
    private void setPushVisible(IFormView view)
    {
        view.setVisible(true, new String[]{"srcobj"});
        view.setVisible(true, new String[]{"botprule"});
        view.setVisible(true, new String[]{"pushstatus"});
        view.setVisible(true, new String[]{"isasync"});
        view.setVisible(false, new String[]{"opname"});
        view.setVisible(false, new String[]{"mservice"});
        view.setVisible(false, new String[]{"printtemplate"});
        view.setVisible(false, new String[]{"printlang"});
    }

    /**
     * LOAD layout: source entity only.
     */
    private void setLoadVisible(IFormView view)
    {
        view.setVisible(true, new String[]{"srcobj"});
        view.setVisible(false, new String[]{"botprule"});
        view.setVisible(false, new String[]{"pushstatus"});
        view.setVisible(false, new String[]{"opname"});
        view.setVisible(false, new String[]{"mservice"});
        view.setVisible(false, new String[]{"printtemplate"});
        view.setVisible(false, new String[]{"printlang"});
        view.setVisible(false, new String[]{"isasync"});
    }

    /**
     * CERBILL layout: source entity, execution status and asynchronous flag; handleVisible decides
     * whether pushstatus is enabled.
     */
    private void setCreBillVisible(IFormView view)
    {
        view.setVisible(true, new String[]{"srcobj"});
        view.setVisible(false, new String[]{"botprule"});
        view.setVisible(true, new String[]{"pushstatus"});
        view.setVisible(false, new String[]{"opname"});
        view.setVisible(false, new String[]{"mservice"});
        view.setVisible(false, new String[]{"printtemplate"});
        view.setVisible(false, new String[]{"printlang"});
        view.setVisible(true, new String[]{"isasync"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        // Any other F7 field opens its list without extra filters.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey)
        {
            case "botprule":
                this.beforeBotpSelect(e);
                break;
            case "printtemplate":
                this.beforePrintSelect(e);
                break;
            default:
                break;
        }
    }

    /**
     * 打印模板 按来源实体过滤
     */
    private void beforePrintSelect(BeforeF7SelectEvent e)
    {
        IDataModel model = this.getModel();

        // Without a source entity the list cannot be scoped, so the lookup is cancelled after the
        // tip.
        DynamicObject srcObj = (DynamicObject)model.getValue("srcobj");
        if (srcObj == null)
        {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请先选择来源实体。", "UpmBizOpServiceBasePlugin_0", "scmc-upm-form"));

            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // The filter is added to those already on the list parameter and keeps only templates
        // whose billformid equals the source entity's primary key.
        qFilters.add(new QFilter("billformid", "=", srcObj.getPkValue()));
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        // registerListener added a click listener only for opname.
        String key = ((Control)evt.getSource()).getKey();
        switch (key)
        {
            case "opname":
                this.showOpForm();
                break;
            default:
                break;
        }
    }

    /**
     * 下推
     */
    private void beforeBotpSelect(BeforeF7SelectEvent e)
    {

        IDataModel model = this.getModel();

        // Same guard as the print-template lookup: no source entity, no list.
        DynamicObject srcObj = (DynamicObject)model.getValue("srcobj");
        if (srcObj == null)
        {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请先选择来源实体。", "UpmBizOpServiceBasePlugin_0", "scmc-upm-form"));

            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Lists only enabled conversion rules whose sourceentitynumber equals the selected
        // entity's primary key, on top of any existing filters.
        qFilters.add(new QFilter("enabled", "=", Boolean.TRUE));
        qFilters.add(new QFilter("sourceentitynumber", "=", srcObj.getPkValue()));
    }

    public void showOpForm()
    {
        IDataModel model = this.getModel();
        // The callback targets this plugin, so the picker's result arrives in closedCallBack.
        CloseCallBack closeBack = new CloseCallBack(this, this.UPDATE_OP_FIELD_KEY);
        DynamicObject srcObj = (DynamicObject)model.getValue("srcobj");
        if (srcObj == null)
        {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请先选择来源实体。", "UpmBizOpServiceBasePlugin_0", "scmc-upm-form"));
            return;
        }
        // The picker gets the source entity's primary key under formId, inside the custom
        // parameter params, and opens modally.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("formId", srcObj.getPkValue());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("upm_bizop");
        showParameter.getCustomParams().put("params", jsonObject);
        showParameter.setCloseCallBack(closeBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        // The return data is parsed as a JSON string; a null or empty result leaves op and opname
        // unchanged.
        String returnData = (String)e.getReturnData();
        JSONObject info = JSON.parseObject(returnData);
        if (info == null || info.isEmpty())
        {
            return;
        }

        // op and opname are written together, so the stored operation code matches the displayed
        // name.
        model.setValue("op", info.getString("op"));
        model.setValue("opname", info.getString("opname"));
    }

    /**
     * 初始化打印语言下拉列表
     */
    private void initPrintLangCombo()
    {

        ArrayList<ComboItem> comboItems = new ArrayList<>(10);
        ComboEdit printLangCombo = this.getView().getControl("printlang");
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // Each enabled language becomes one item, with its number as the value and its name as the
        // caption; setComboItems replaces the combo's whole list.
        List<EnabledLang> enableLangs = inteService.getLocalLangForPrint("1");
        for (EnabledLang lang : enableLangs)
        {
            ComboItem item = new ComboItem();
            item.setValue(lang.getNumber());
            item.setCaption(new LocaleString(lang.getName()));
            comboItems.add(item);
        }
        printLangCombo.setComboItems(comboItems);

    }
}
