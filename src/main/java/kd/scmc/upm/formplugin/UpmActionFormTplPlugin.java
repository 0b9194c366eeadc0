/*
 * Builds a form whose fields come from an action-form configuration found by the "actionid"
 * parameter, and fills, checks and writes those fields back. preOpenForm loads the enabled
 * configuration and stores it as "cfg_instance" in the custom parameters, and every later handler
 * reads it back from there. getEntityType clones the form's entity type and adds one property per
 * configured field, loadCustomControlMetas and beforeBindData add matching field layouts to the
 * "editcontent" container, onGetControl picks each field's editor and afterCreateNewData fills
 * reference objects and defaults. Clicking "btnok" checks required fields, and a bill number field
 * opens a modal list lookup whose chosen bill number closedCallBack writes into it. Two
 * per-instance maps hold entity types and metadata items so they are fetched once.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>动作单据界面模板主数据FormTplPlugin</p>
 */
public class UpmActionFormTplPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(UpmActionFormTplPlugin.class);

    /**
     * Metadata items keyed by the pair (entity number, item key); findEntityItem fills it with all
     * items of an entity at once and reads single items from it.
     */
    private final MultiKeyMap<String, EntityItem> entityItemCache = new MultiKeyMap<>();

    /**
     * Entity types by entity number, shared by createFormFields and createNewEntityType so a
     * source entity used by several configured fields is fetched from the metadata service once
     * per plugin instance.
     */
    private final Map<String, MainEntityType> mainEntityTypeCache = new HashMap<>(4);

    /**
     * Copy of the "multiple" custom parameter taken in loadCustomControlMetas, used by
     * isMultipleFile when no view is available; "1" means batch mode and any other value, null
     * included, means single-bill mode.
     */
    private String multiple = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok routes its clicks to beforeClick, where the required-field check can
        // cancel the click.
        this.addClickListeners("btnok");
    }

    /**
     * 打开动作界面动态表单前设置预置参数
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 1、获取界面参数
        Map<String, Object> formParamMap = e.getFormShowParameter().getCustomParams();
        // MapUtils.getLong converts a number or numeric string to Long and gives null when the key
        // is absent, so a missing actionid makes the filter match no configuration.
        Long actionid = MapUtils.getLong(formParamMap, "actionid");
        // 根据动作ID获取界面布局配置
        QFilter masterActionQFilter = new QFilter("masteraction", "=", actionid);
        // Only enabled configurations count; a disabled one is handled below exactly like a
        // missing one.
        masterActionQFilter.and("enable", "=", Boolean.TRUE);
        DynamicObject cfgDym = BusinessDataServiceHelper.loadSingle("upm_actionformcfg", masterActionQFilter.toArray());
        if (null == cfgDym) {
            // Cancelling stops the form from opening and shows the localized reason, so a form
            // opened this way always has cfg_instance set.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("动作界面配置不存在或已禁用。",
                    "UpmActionFormTplPlugin_0", "scmc-upm-form", (new Object[] {  })));
            return;
        }
        // 2、获取界面布局配置的动态表单布局配置详细配置
        MasterActionFormCfg masterActionFormCfg = MasterActionFormCfg.createInstance(cfgDym);
        // Later handlers read this entry back with JSONObject.getObject(...,
        // MasterActionFormCfg.class), and each one depends on it being present.
        formParamMap.put("cfg_instance", masterActionFormCfg);
    }

    /**
     * 校验界面配置、获取动态布局
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Map<String, Object> customParams = ((FormShowParameter)e.getSource()).getCustomParams();
        // Saved here because isMultipleFile falls back to this field when the view is empty.
        this.multiple = (String)customParams.get("multiple");
        MasterActionFormCfg masterActionFormCfg = (MasterActionFormCfg)customParams.get("cfg_instance");
        // A null configuration gives an empty panel, while a configuration with no fields throws
        // inside createFormFields.
        FlexPanelAp headAp = this.createFormFields(masterActionFormCfg); // 生成动态布局
        Map<String, Object> headMap = new HashMap<>();
        // The id matches the container that beforeBindData fills with runtime controls, so these
        // item metas describe that container's children.
        headMap.put("id", "editcontent");
        Map<String, Object> itemMap = headAp.createControl();
        // Only the generated items are passed on, so the wrapper panel "headAp" never becomes a
        // control itself.
        headMap.put("items", itemMap.get("items"));
        // 组装动态布局
        e.getItems().add(headMap);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 1、获取界面参数
        String field = e.getKey();
        // The custom parameters are read as a JSONObject so getObject can rebuild the
        // configuration object from them.
        JSONObject paramMap = (JSONObject)this.getView().getFormShowParameter().getCustomParams();
        if (MapUtils.isEmpty(paramMap)) {
            return;
        }
        // 2、从配置获取字段的来源实体编码
        MasterActionFormCfg masterActionFormCfg = paramMap.getObject("cfg_instance", MasterActionFormCfg.class);
        // getFieldMap maps a form field key to the number of its source entity; keys not in the
        // map, such as the form's own buttons, keep their default control.
        String entityType = masterActionFormCfg.getFieldMap().get(field);
        if (null == entityType) {
            return;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        // The branches below are tried in order, so a bill's number field gets the lookup text box
        // even though its property could also match the text branch further down.
        IDataEntityProperty property = mainEntityType.findProperty(field);
        // 3、获取界面布局配置字段
        if ((mainEntityType instanceof BillEntityType) && field.equals(((BillEntityType)mainEntityType).getBillNo())) {
            // 3.1 动作界面类型为单据、单据编号字段，则字段控件为自定义单据编号字段
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            // Clicking the bill number box opens a list of the source bills through selectBillNo
            // instead of taking typed input.
            textEdit.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    String key = ((Control)evt.getSource()).getKey();
                    UpmActionFormTplPlugin.this.selectBillNo(key);
                }
            });
            e.setControl(textEdit);
        } else if (property instanceof ItemClassTypeProp) {
            // 3.2 动作界面类型为物料分类、分类字段，则字段控件为基础物料属性字段
            Field entityItem = (Field)this.findEntityItem(entityType, field);
            FieldEdit edit = entityItem.buildServerEditor();
            edit.setKey(e.getKey());
            edit.setView(this.getView());
            e.setControl(edit);
        } else if (property instanceof ItemClassProp) {
            // 3.3 动作界面类型为物料分类、物料字段，则字段控件为物料类型属性字段
            Field entityItem = (Field)this.findEntityItem(entityType, field);
            FieldEdit edit = entityItem.buildServerEditor();
            edit.setKey(e.getKey());
            edit.setView(this.getView());
            e.setControl(edit);
        } else if (property instanceof MaterielProp) {
            // 3.4 动作界面类型为物料分类、物料字段和动作界面类型为物料、物料字段
            MaterielEdit basedataEdit = new MaterielEdit();
            basedataEdit.setKey(field);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        } else if (property instanceof BasedataProp) {
            // 3.5 动作界面类型为物料、基础资料字段，则字段控件为基础资料的基础资料字段
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(field);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        } else if (property instanceof MuliLangTextProp || property instanceof TextProp) {
            // 3.6 动作界面类型为自定义表单、文本/多行文本字段，则字段控件为文本字段/多行文本字段
            TextEdit edit = new TextEdit();
            edit.setKey(field);
            edit.setView(this.getView());
            e.setControl(edit);
        } else {
            // 3.99 动作界面普通字段
            Field entityItem = (Field)this.findEntityItem(entityType, field);
            FieldEdit edit = entityItem.buildServerEditor();
            edit.setKey(e.getKey());
            edit.setView(this.getView());
            e.setControl(edit);
        }
    }

    private void selectBillNo(String field) {
        JSONObject paramMap = (JSONObject)this.getView().getFormShowParameter().getCustomParams();
        if (MapUtils.isEmpty(paramMap)) {
            return;
        }
        MasterActionFormCfg masterActionFormCfg = paramMap.getObject("cfg_instance", MasterActionFormCfg.class);
        // Number of the entity whose bills are listed, taken from the same field-to-entity map as
        // in onGetControl.
        String srcEntityNumber = masterActionFormCfg.getFieldMap().get(field);
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId(srcEntityNumber);
        // Lookup mode makes the list return the chosen rows to this form when it closes.
        para.setLookUp(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);
        para.setF7Style(2);
        para.setFormId("bos_listf7");
        // Single selection matches closedCallBack, which reads only the first returned row.
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setShowUsed(false);
        // The field key is the callback's action id, and closedCallBack uses that id as the field
        // to write into.
        para.setCloseCallBack(new CloseCallBack(this, field));
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }

    /**
     * 根据动作界面配置构建动态实体类型
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Runs before the model is built, so the properties added here decide which keys
            // getModel can read and set later.
            newMainType = this.createNewEntityType(oldMainType);
            e.setNewEntityType(newMainType);
        } catch (Exception exp) {
            // Clone and reflection errors from createNewEntityType are wrapped in a KDException
            // carrying the original message.
            throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()), new Object[0]);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject paramMap = (JSONObject)this.getView().getFormShowParameter().getCustomParams();
        // Without a configuration the new data keeps its plain defaults.
        if (null == paramMap || null == paramMap.get("cfg_instance")) {
            return;
        }
        // 母版档案
        Object masterFileId = paramMap.get("masterfileid");
        // Loads the full master file object by its id; masterfileid comes from the caller's custom
        // parameters like actionid.
        DynamicObject masterFileDym = BusinessDataServiceHelper.loadSingle(masterFileId, "upm_masterfile");
        this.getModel().setValue("masterfile", masterFileDym);
        // 动作
        Object actionId = paramMap.get("actionid");
        DynamicObject actionDym = BusinessDataServiceHelper.loadSingle(actionId, "upm_masteraction");
        this.getModel().setValue("masteraction", actionDym);
        MasterActionFormCfg masterActionFormCfg = paramMap.getObject("cfg_instance", MasterActionFormCfg.class);
        // Default values arrive as strings and are converted according to the model property type
        // of each field; fields with an empty default are left alone.
        for (MasterActionFormCfg.ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
            if (ObjectUtils.isNotEmpty(actionFormField.getDefaultVal())) {
                String fieldKey = actionFormField.getFieldKey();
                IDataEntityProperty property = this.getModel().getProperty(fieldKey);
                if (property instanceof BasedataProp) {
                    // 基础资料类型属性，使用ID赋值
                    this.getModel().setItemValueByID(fieldKey, actionFormField.getDefaultVal());
                } else if (property instanceof DateTimeProp) {
                    // Date defaults are epoch milliseconds in text form; Long.parseLong throws
                    // NumberFormatException on anything non-numeric.
                    this.getModel().setValue(fieldKey, new Date(Long.parseLong(actionFormField.getDefaultVal())));
                } else if (property instanceof MulBasedataProp) {
                    // Multi-select base data defaults are a JSON array of ids, for example "[1,2]"
                    // becomes Long values 1 and 2 passed as an Object array.
                    this.getModel().setValue(fieldKey, SerializationUtils.fromJsonStringToList(
                            actionFormField.getDefaultVal(), Long.class)
                            .toArray());
                } else {
                    // Remaining types take the string as it is.
                    this.getModel().setValue(fieldKey, actionFormField.getDefaultVal());
                }
            }
        }
    }

    /**
     * 创建自定义动态字段
     *
     * @param masterActionFormCfg 动作表单布局配置
     * @return 自定义动态字段
     */
    private FlexPanelAp createFormFields(MasterActionFormCfg masterActionFormCfg) {
        // Key of the container whose items are returned; callers use only those items.
        FlexPanelAp headAp = new FlexPanelAp();
        headAp.setKey("headAp");
        if (null == masterActionFormCfg) {
            // 无配置时返回空布局
            return headAp;
        }
        List<MasterActionFormCfg.ActionFormField> actionFormFieldList = masterActionFormCfg.getActionFormFieldList();
        // A configuration object with no fields is an error, unlike a null configuration, which
        // yields an empty layout.
        if (ObjectUtils.isEmpty(actionFormFieldList)) {
            throw new KDBizException(ResManager.loadKDString(
                    "请检查【动作界面配置】的“动作界面字段配置”，当前配置为空。",
                    "UpmActionFormTplPlugin_2", "scmc-upm-form", (new Object[] {  })));
        }
        // The mode is read once and applies to every field in the loop.
        boolean isMultiple = this.isMultipleFile();
        for (MasterActionFormCfg.ActionFormField formField : actionFormFieldList) {
            String entityType = formField.getEntityType();
            MainEntityType mainEntityType = this.mainEntityTypeCache.get(entityType);
            if (null == mainEntityType) {
                mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
                this.mainEntityTypeCache.put(entityType, mainEntityType);
            }
            String tgtField = formField.getFieldKey();
            IDataEntityProperty property = mainEntityType.findProperty(tgtField);
            // A configured key the source entity lacks is skipped here and in createNewEntityType
            // alike, so the layout and the entity type list the same fields.
            if (property == null) {
                continue;
            }
            // 3.1、生成字段布局字段
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(tgtField);
            fieldAp.setKey(tgtField);
            fieldAp.setName(property.getDisplayName());
            // Update events make value changes reach propertyChanged straight away.
            fieldAp.setFireUpdEvt(true);
            fieldAp.setF7MultipleSelect(false);
            fieldAp.setQuickAddNew(false);
            fieldAp.setWidth(new LocaleString("200px"));
            // An editable field gets an empty lock string, otherwise it is locked in the new,
            // edit, submit and audit states.
            fieldAp.setLock(formField.getEdit() ? "" : "new,edit,submit,audit");
            // Visibility follows the edit flag in batch mode and the show flag in single mode; for
            // example edit=false, show=true is hidden in batch mode but shown for a single bill.
            if (isMultiple) {
                // 批量用动作默认使用可编辑配置
                fieldAp.setVisible(formField.getEdit() ? "init,new,edit,view,submit,audit" : "");
            } else {
                // 单据用动作默认使用显示配置
                fieldAp.setVisible(formField.getShow() ? "init,new,edit,view,submit,audit" : "");
            }
            // 3.2创建元数据字段
            Field field = this.createField(mainEntityType, property);
            if (field != null) {
                // 必填
                field.setMustInput(formField.getMustInput());
                fieldAp.setField(field);
                // 准备动态布局
                headAp.getItems().add(fieldAp);
            }
        }
        return headAp;
    }

    /**
     * 创建元数据字段
     * @param mainEntityType        源单实体类
     * @param property              实体属性
     * @return
     */
    private Field createField(MainEntityType mainEntityType, IDataEntityProperty property) {
        String entityType = mainEntityType.getName();
        String propertyName = property.getName();
        // Item class type and item class fields reuse the source entity's metadata field
        // unchanged.
        if (property instanceof ItemClassTypeProp) {
            // 动作界面类型为物料分类、分类字段，则字段控件为基础物料属性字段
            return (Field)this.findEntityItem(entityType, propertyName);
        }
        if (property instanceof ItemClassProp) {
            // 动作界面类型为物料分类、物料字段，则字段控件为物料类型属性字段
            return (Field)this.findEntityItem(entityType, propertyName);
        }
        if (property instanceof MaterielProp) {
            // 动作界面类型为物料分类、物料字段和动作界面类型为物料、物料字段
            MaterielField field = new MaterielField();
            field.setId(propertyName);
            field.setKey(propertyName);
            // The base entity id is copied so the lookup lists the same material data as the
            // source field.
            field.setBaseEntityId(((MaterielProp)property).getBaseEntityId());
            return field;
        }
        if (property instanceof BasedataProp) {
            // 动作界面类型为物料、基础资料字段，则字段控件为基础资料的基础资料字段
            BasedataField field = new BasedataField();
            field.setId(propertyName);
            field.setKey(propertyName);
            // Display property and base entity come from the runtime property so the field shows
            // and picks the same data as in the source entity.
            field.setDisplayProp(((BasedataProp)property).getDisplayProp());
            field.setBaseEntityId(((BasedataProp)property).getBaseEntityId());
            return field;
        }
        // Checked after the base data branches and before the text branch, so a bill number stored
        // as text becomes a BillNoField.
        if ((mainEntityType instanceof BillEntityType) && propertyName.equals(((BillEntityType)mainEntityType).getBillNo())) {
            // 动作界面为单据、单据编号字段，则字段控件为自定义单据编号字段
            BillNoField field = new BillNoField();
            field.setId(propertyName);
            field.setKey(propertyName);
            field.setEditStyle(1);
            return field;
        }
        if (property instanceof TextProp) {
            // 动作界面类型为自定义表单、文本字段，则字段控件为文本字段
            TextField field = new TextField();
            field.setId(propertyName);
            field.setKey(propertyName);
            return field;
        }
        // 3.99 动作界面普通字段
        return (Field)this.findEntityItem(entityType, propertyName);
    }

    /**
     * 构建动态实体类
     * @param oldMainType 原始实体类型
     * @return
     * @throws CloneNotSupportedException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private MainEntityType createNewEntityType(MainEntityType oldMainType) throws CloneNotSupportedException, InstantiationException, IllegalAccessException {
        JSONObject paramMap = (JSONObject)this.getView().getFormShowParameter().getCustomParams();
        if (null == paramMap || null == paramMap.get("cfg_instance")) {
            // Without a configuration the form keeps its original entity type.
            return oldMainType;
        }
        // 1、获取到目标实体的类型
        MainEntityType newMainType = (MainEntityType)oldMainType.clone();
        MasterActionFormCfg masterActionFormCfg = paramMap.getObject("cfg_instance", MasterActionFormCfg.class);
        if (ObjectUtils.isEmpty(masterActionFormCfg)) {
            return newMainType;
        }
        List<MasterActionFormCfg.ActionFormField> actionFormFieldList = masterActionFormCfg.getActionFormFieldList();
        // Each configured field needs a property under the same key here, because
        // afterCreateNewData and validateMustInput read values by the field key.
        for (MasterActionFormCfg.ActionFormField actionFormField : actionFormFieldList) {
            String entityType = actionFormField.getEntityType();
            MainEntityType mainEntityType = this.mainEntityTypeCache.get(entityType);
            if (mainEntityType == null) {
                mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
                this.mainEntityTypeCache.put(entityType, mainEntityType);
            }
            String fieldKey = actionFormField.getFieldKey();
            // 3.1、设置字段属性
            IDataEntityProperty property = mainEntityType.findProperty(fieldKey);
            if (property == null) {
                continue;
            }
            if (property instanceof ItemClassTypeProp) {
                // 动作界面类型为物料分类、分类字段
                newMainType.addProperty((DynamicProperty)property.clone());
                continue;
            }
            if (property instanceof ItemClassProp) {
                // 动作界面类型为物料分类、物料字段
                String fieldRefId = fieldKey + "_id";
                DynamicSimpleProperty refIdProp = (DynamicSimpleProperty)mainEntityType.findProperty(fieldRefId);
                ItemClassProp newProp = (ItemClassProp)property.clone();
                newProp.setRefIdProp(refIdProp);
                newMainType.registerSimpleProperty(refIdProp);
                newMainType.registerComplexProperty(newProp);
                continue;
            }
            if (property instanceof BasedataProp) {
                // 基础资料字段
                String fieldRefId = fieldKey + "_id";
                BasedataProp oldBdProp = (BasedataProp)property;
                String alias = oldBdProp.getAlias();
                // A new Long property named with the "_id" suffix holds the reference id of the
                // new base data property.
                DynamicSimpleProperty refId = new LongProp(true);
                refId.setPrimaryKey(false);
                refId.setName(fieldRefId);
                // A fresh instance of the property's runtime class keeps its subtype, while only
                // the listed settings are copied across.
                BasedataProp basedataProp = oldBdProp.getClass().newInstance();
                basedataProp.setName(fieldKey);
                basedataProp.setDisplayName(oldBdProp.getDisplayName());
                basedataProp.setDbIgnore(false);
                basedataProp.setAlias(alias);
                String baseEntityId = oldBdProp.getBaseEntityId();
                // Without a base entity id no complex type can be set, so the field gets no
                // property and no reference id.
                if (baseEntityId == null) {
                    continue;
                }
                basedataProp.setBaseEntityId(baseEntityId);
                // The complex type comes from the metadata cache of the referenced entity, so the
                // model can hold the loaded object.
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
                basedataProp.setRefIdProp(refId);
                basedataProp.setRefIdPropName(fieldRefId);
                // 基础资料为复杂属性，同时注册引用ID属性
                newMainType.registerSimpleProperty(refId);
                newMainType.registerComplexProperty(basedataProp);
                continue;
            }
            if (property instanceof TextProp) {
                // 动作界面类型为自定义表单、文本字段
                TextProp newProp = new TextProp();
                newProp.setName(fieldKey);
                newProp.setDisplayName(property.getDisplayName());
                newProp.setDbIgnore(false);
                // The new text property has an empty alias.
                newProp.setAlias("");
                newMainType.registerSimpleProperty(newProp);
                continue;
            }
            // Other properties are cloned onto the new type unchanged.
            newMainType.addProperty((DynamicProperty)property.clone());
        }
        return newMainType;
    }

    /**
     * 准备字段容器
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        JSONObject paramMap = (JSONObject)this.getView().getFormShowParameter().getCustomParams();
        // 新建界面布局配置对象
        FlexPanelAp headAp = this.createFormFields(paramMap.getObject("cfg_instance", MasterActionFormCfg.class));
        // 提供主界面容器editcontent，将配置的字段渲染为界面控件并添加到主界面上
        Container myFldPanel = this.getView().getControl("editcontent");
        myFldPanel.getItems().addAll(
                ((Container)headAp.buildRuntimeControl()).getItems()
        );
        // Indexing the new controls lets the view find them by key after they were added outside
        // the normal build.
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    /**
     * 处理单据列表界面反写操作
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the field key set in selectBillNo, and it names the field to fill.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A list closed without a choice returns no data, and the field keeps its value.
        if (actionId == null || ObjectUtils.isEmpty(returnData)) {
            return;
        }
        // 反写字段
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
        // The bill number of the first selected row is written as text into the field.
        this.getModel().setValue(actionId, listSelectedRows.get(0)
                .getBillNo());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only btnok is handled; other clicks pass through untouched.
        switch (key) {
            case "btnok": {
                // 校验动作界面配置的必填字段
                this.validateMustInput(evt);
                break;
            }
        }
    }

    private void validateMustInput(BeforeClickEvent evt) {
        JSONObject paramMap = (JSONObject)this.getView().getFormShowParameter().getCustomParams();
        if (null == paramMap || null == paramMap.get("cfg_instance")) {
            return;
        }
        // The separator closes and reopens quotation marks, so names A and B become A”、“B, which
        // fits the quotes in the message to read “A”、“B”.
        StringJoiner stringJoiner = new StringJoiner("”、“");
        MasterActionFormCfg masterActionFormCfg = paramMap.getObject("cfg_instance", MasterActionFormCfg.class);
        // 判断必填
        DynamicObject entity = this.getModel().getDataEntity();
        // Fields of the runtime entity type built by createNewEntityType, used only for their
        // display names.
        Map<String, IDataEntityProperty> fieldMap = ((MainEntityType)entity.getDataEntityType()).getFields();
        for (MasterActionFormCfg.ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
            String field = actionFormField.getFieldKey();
            // 1、必填但是不存在值
            if (actionFormField.getMustInput() && ObjectUtils.isEmpty(entity.get(field))) {
                String fieldName = fieldMap.get(field).getDisplayName().getLocaleValue();
                stringJoiner.add(fieldName);
            }
        }
        // 2、提示语
        String msg = stringJoiner.toString();
        // Any missing value cancels the click and lists every missing field in one message, not
        // only the first.
        if (StringUtils.isNotBlank(msg)) {
            evt.setCancel(true);
            this.getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString(
                                    "请按要求填写“%1$s”。",
                                    "UpmActionFormTplPlugin_1",
                                    "scmc-upm-form",
                                    (new Object[] {  })
                            ),
                            msg
                    ));
        }
    }

    /**
     * 查找metadata字段
     * @param entityType 对应的数据元模型
     * @param field
     * @return
     */
    private EntityItem findEntityItem(String entityType, String field) {
        // When the map reports no entry for the entity number, its runtime metadata is read by
        // number and each item is stored under the pair (entity number, item key).
        if (!this.entityItemCache.containsKey(entityType)) {
            EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(entityType, MetaCategory.Entity),
                    MetaCategory.Entity);
            for (EntityItem<?> entityItem : entityMeta.getItems()) {
                this.entityItemCache.put(entityType, entityItem.getKey(), entityItem);
            }
        }
        // Returns null when the entity has no item with that key, which callers pass on as a
        // missing field.
        return this.entityItemCache.get(entityType, field);
    }

    /**
     * 处理字段值变化时事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(fieldKey);
        // Only material fields are adjusted; other changes are ignored here.
        if (property instanceof MaterielProp) {
            DynamicObject materielDym = (DynamicObject)this.getModel().getValue(fieldKey);
            if (materielDym == null) {
                return;
            }
            // When the material's masterid is a loaded object, its number and name are copied onto
            // the material object so the field shows the master's values.
            if (materielDym.get("masterid") instanceof DynamicObject) {
                DynamicObject masterDym = materielDym.getDynamicObject("masterid");
                materielDym.set("number", masterDym.getString("number"));
                materielDym.set("name", masterDym.getString("name"));
                // The field is refreshed because changing the object does not update the control
                // by itself.
                this.getView().updateView(fieldKey);
            }
        }
    }

    /**
     * 批量或单据
     */
    private boolean isMultipleFile() {
        // Uses the value saved in loadCustomControlMetas when the view is empty, otherwise the
        // current custom parameter.
        String multiple = (String)(ObjectUtils.isEmpty(this.getView()) ? this.multiple : this.getView().getFormShowParameter().getCustomParam("multiple"));
        // Only the exact string "1" means batch mode.
        return "1".equals(multiple);
    }
}
