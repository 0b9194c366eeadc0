/*
 * Shows a dialog for choosing a default value of one field of another entity, named by the custom
 * parameters "entitytype" and "fieldkey". getEntityType clones the form's model and adds a
 * property for that field: basedata and text properties are rebuilt, item-class ones are cloned
 * with their reference id, and all others are cloned as they are. createFormFields builds one
 * field control for it, used twice: loadCustomControlMetas sends its metadata into the
 * "editcontent" container, and beforeBindData adds its runtime controls to the server-side view.
 * onGetControl then supplies the server editor for that key. On OK, returnValue hands the parent a
 * map with a display text "defaultvalname" and a stored value "defaultval", then closes the
 * dialog.
 */
package kd.scmc.upm.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

public class UpmDefaultValFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(UpmDefaultValFormPlugin.class);

	/**
	 * Keyed by (entity number, item key); findEntityItem fills it with every item of an entity's
	 * runtime metadata.
	 */
	private final MultiKeyMap<String, EntityItem> entityItemCache = new MultiKeyMap<>();

	/**
	 * Used only by createNewEntityType, and lives as long as this plugin instance.
	 */
	private final Map<String, MainEntityType> mainEntityTypeCache = new HashMap<>(4);

	public static final String ENTITY_TYPE = "entitytype";

	public static final String FIELD_KEY = "fieldkey";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok" });
	}

	/**
	 * 加载自定义控件元数据，动态添加字段控件
	 * 
	 * @param e
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// Unlike getCustomParam, this path does no null check, so both parameters must be set when
		// the form opens.
		Map<String, Object> customParams = ((FormShowParameter) e.getSource()).getCustomParams();

		// 创建字段控件
		FlexPanelAp headAp = createFormFields(customParams);

		// 把元数据中控件添加到表单容器查看
		Map<String, Object> headMap = new HashMap<String, Object>();
		// This id must match the container that beforeBindData looks up as "editcontent".
		headMap.put("id", "editcontent");

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map<String, Object> itemMap = headAp.createControl();
		// Only the panel's children are taken, so the generated field goes straight into
		// "editcontent" without the wrapping panel.
		headMap.put("items", itemMap.get("items"));

		e.getItems().add(headMap);
	}

	/**
	 * 为动态字段创建对应的编辑控件
	 * 
	 * @param e
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String field = e.getKey();
		// 非模型字段直接返回，不处理
		if (null == getModel().getDataEntityType().getProperties().get(field)) {
			return;
		}

		String entityType = (String) this.getCustomParam(ENTITY_TYPE);
		String fieldKey = (String) this.getCustomParam(FIELD_KEY);
		if (null == entityType || null == fieldKey) {
			return;
		}
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
		IDataEntityProperty property = mainEntityType.findProperty(field);
		// Item-class type, item-class and any other non-basedata, non-text property get the editor
		// their designer field builds; basedata and text get plain editors, matching the fields
		// that createField makes.
		if (property instanceof ItemClassTypeProp) {
			Field entityItem = (Field) findEntityItem(entityType, field);
			FieldEdit edit = entityItem.buildServerEditor();
			edit.setKey(e.getKey());
			edit.setView(this.getView());
			e.setControl(edit);
		} else if (property instanceof ItemClassProp) {
			Field entityItem = (Field) findEntityItem(entityType, field);
			FieldEdit edit = entityItem.buildServerEditor();
			edit.setKey(e.getKey());
			edit.setView(this.getView());
			e.setControl(edit);
		} else if (property instanceof BasedataProp) {
			BasedataEdit basedataEdit = new BasedataEdit();
			basedataEdit.setKey(field);
			basedataEdit.setView(this.getView());
			e.setControl(basedataEdit);
		} else if ((property instanceof MuliLangTextProp) || (property instanceof TextProp)) {
			TextEdit edit = new TextEdit();
			edit.setKey(field);
			edit.setView(this.getView());
			e.setControl(edit);
		} else {
			Field entityItem = (Field) findEntityItem(entityType, field);
			FieldEdit edit = entityItem.buildServerEditor();
			edit.setKey(e.getKey());
			edit.setView(this.getView());
			e.setControl(edit);
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);

		MainEntityType oldMainType = e.getOriginalEntityType();
		try {
			MainEntityType newMainType = createNewEntityType(oldMainType);
			e.setNewEntityType(newMainType);
		} catch (Exception exp) {
			// Any reflection or clone failure while building the model surfaces as a KDException
			// with error code "getEntityType" and the original message.
			throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()), new Object[0]);
		}
	}

	private FlexPanelAp createFormFields(Map<String, Object> customParams) {
		FlexPanelAp headAp = new FlexPanelAp();
		headAp.setKey("headAp");

		String entityType = (String) customParams.get(ENTITY_TYPE);
		String fieldKey = (String) customParams.get(FIELD_KEY);
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
		IDataEntityProperty property = mainEntityType.findProperty(fieldKey);

		FieldAp fieldAp = new FieldAp();
		// The control's id and key equal the field key, which is also the property name that
		// createNewEntityType adds to the model, so value and control bind to each other.
		fieldAp.setId(fieldKey);
		fieldAp.setKey(fieldKey);
		fieldAp.setName(property.getDisplayName());
		fieldAp.setFireUpdEvt(true);
		fieldAp.setF7MultipleSelect(false);
		fieldAp.setQuickAddNew(false);
		fieldAp.setWidth(new LocaleString("200px"));
		// Visible in every listed status, and the empty lock string leaves it editable in all of
		// them.
		fieldAp.setVisible("init,new,edit,view,submit,audit");
		fieldAp.setLock("");

		Field field = createField(mainEntityType, property);
		// When createField finds no field, the panel is returned empty and no editor appears.
		if (null != field) {
			fieldAp.setField(field);
			headAp.getItems().add(fieldAp);
		}
		return headAp;
	}

	private Field createField(MainEntityType mainEntityType, IDataEntityProperty property) {
		String entityType = mainEntityType.getName();
		String propertyName = property.getName();
		if (property instanceof ItemClassTypeProp) {
			return (Field) findEntityItem(entityType, propertyName);
		}
		if (property instanceof ItemClassProp) {
			return (Field) findEntityItem(entityType, propertyName);
		}
		if (property instanceof BasedataProp) {
			// 基础资料字段直接用BasedataField，只需设置基础资料实体
			BasedataField field = new BasedataField();
			field.setId(propertyName);
			field.setKey(propertyName);
			field.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
			return field;
		}
		// This check comes before the TextProp one, so if a bill's number property is also a
		// TextProp it still gets a BillNoField with edit style 1 instead of a plain TextField.
		if ((mainEntityType instanceof BillEntityType)
				&& (propertyName.equals(((BillEntityType) mainEntityType).getBillNo()))) {
			BillNoField field = new BillNoField();
			field.setId(propertyName);
			field.setKey(propertyName);
			field.setEditStyle(1);
			return field;
		}
		if (property instanceof TextProp) {
			TextField field = new TextField();
			field.setId(propertyName);
			field.setKey(propertyName);
			return field;
		}
		// Other kinds reuse the designer's field; this can be null when the entity has no item
		// with that key.
		return (Field) findEntityItem(entityType, propertyName);
	}

	/**
	 * 取新模型，动态添加模型属性
	 * 
	 * @param oldMainType
	 * @return
	 * @throws CloneNotSupportedException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private MainEntityType createNewEntityType(MainEntityType oldMainType)
			throws CloneNotSupportedException, InstantiationException, IllegalAccessException {
		String entityType = (String) this.getCustomParam(ENTITY_TYPE);
		String fieldKey = (String) this.getCustomParam(FIELD_KEY);
		// Returning the original type keeps the form usable with only its own fields when the
		// parameters are missing or name no property.
		if (null == entityType || null == fieldKey) {
			return oldMainType;
		}
		MainEntityType mainEntityType = mainEntityTypeCache.get(entityType);
		if (mainEntityType == null) {
			mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
			mainEntityTypeCache.put(entityType, mainEntityType);
		}
		IDataEntityProperty property = mainEntityType.findProperty(fieldKey);
		if (null == property) {
			return oldMainType;
		}
		// The original entity type is cloned so that adding a property changes only this form's
		// model.
		MainEntityType newMainType = (MainEntityType) oldMainType.clone();
		if (property instanceof ItemClassTypeProp) {
			newMainType.addProperty((DynamicProperty) property.clone());
		} else if (property instanceof ItemClassProp) {
			// An item-class property needs its reference id property, named field key plus "_id":
			// for "material" that is "material_id", taken from the source entity and registered
			// next to the clone.
			String fieldRefId = fieldKey + "_id";
			DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainEntityType.findProperty(fieldRefId);
			ItemClassProp newProp = (ItemClassProp) property.clone();
			newProp.setRefIdProp(refIdProp);
			newMainType.registerSimpleProperty(refIdProp);
			newMainType.registerComplexProperty(newProp);
		} else if (property instanceof BasedataProp) {
			String fieldRefId = fieldKey + "_id";
			// 重新构造基础资料属性及其引用ID属性
			BasedataProp oldBdProp = (BasedataProp) property;
			String alias = oldBdProp.getAlias();
			// The reference id holds the selected record's id as a long and is not the primary
			// key.
			DynamicSimpleProperty refId = new LongProp(true);
			refId.setPrimaryKey(false);
			refId.setName(fieldRefId);

			BasedataProp basedataProp = new BasedataProp();
			basedataProp.setName(fieldKey);
			basedataProp.setDisplayName(oldBdProp.getDisplayName());
			basedataProp.setDbIgnore(false);
			basedataProp.setAlias(alias);
			String baseEntityId = oldBdProp.getBaseEntityId();
			if (baseEntityId == null) {
				// Without a base entity the property cannot be rebuilt, so the clone is dropped
				// and the form keeps its original type.
				return oldMainType;
			}
			basedataProp.setBaseEntityId(baseEntityId);
			// The referenced entity's type becomes the complex type, so the property can hold the
			// selected record as an object.
			basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
			basedataProp.setRefIdProp(refId);
			basedataProp.setRefIdPropName(fieldRefId);

			newMainType.registerSimpleProperty(refId);
			newMainType.registerComplexProperty(basedataProp);
		} else if (property instanceof TextProp) {
			// Only the name and display name are carried over; the alias is emptied and the
			// property is not marked DB-ignored.
			TextProp newProp = new TextProp();
			newProp.setName(fieldKey);
			newProp.setDisplayName(property.getDisplayName());
			newProp.setDbIgnore(false);
			newProp.setAlias("");
			newMainType.registerSimpleProperty(newProp);
		} else {
			newMainType.addProperty((DynamicProperty) property.clone());
		}
		return newMainType;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> customParams = ((IFormView) e.getSource()).getFormShowParameter().getCustomParams();

		// 创建字段控件
		FlexPanelAp headAp = createFormFields(customParams);
		Container myFldPanel = this.getView().getControl("editcontent");
		// createControlIndex registers the new controls, so the view can find them by key and
		// onGetControl is asked for their editors.
		myFldPanel.getItems().addAll(((Container) headAp.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(myFldPanel.getItems());
	}

	private EntityItem findEntityItem(String entityType, String field) {
		// When this check fails, the entity's runtime metadata is read by number and every item is
		// stored under (entity, item key); a key the entity does not have then yields null.
		if (!this.entityItemCache.containsKey(entityType)) {
			EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
					MetadataDao.getIdByNumber(entityType, MetaCategory.Entity), MetaCategory.Entity);
			for (EntityItem<?> entityItem : entityMeta.getItems()) {
				this.entityItemCache.put(entityType, entityItem.getKey(), entityItem);
			}
		}
		return this.entityItemCache.get(entityType, field);
	}

	private Object getCustomParam(String field) {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		// Null or empty parameters give null, which callers treat as "parameter missing".
		if (MapUtils.isEmpty(paramMap)) {
			return null;
		}
		return paramMap.get(field);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			returnValue();
			break;
		default:
			break;
		}
	}

	private void returnValue() {
		String fieldKey = (String) this.getCustomParam(FIELD_KEY);
		// Both property and value come from this form's model under the field key, that is, the
		// property added in createNewEntityType.
		IDataEntityProperty property = this.getModel().getProperty(fieldKey);
		Object value = this.getModel().getValue(fieldKey);
		Map<String, Object> returnMap = new HashMap<>(2);
		if (null == value) {
			// A null value puts both keys with null values, so the parent receives an explicit
			// empty default.
			returnMap.put("defaultvalname", null);
			returnMap.put("defaultval", null);
		} else {
			if (property instanceof ComboProp) {
				String strVal = (String) value;
				ComboProp comboProp = (ComboProp) property;
				// The combo value itself is kept as the stored value, and the text returned by the
				// combo's item lookup is used for display.
				String name = comboProp.getItemByName(strVal);
				returnMap.put("defaultvalname", name);
				returnMap.put("defaultval", strVal);
			} else if (property instanceof DateTimeProp) {
				Date dateVal = (Date) value;
				// Display text is formatted in the server's default time zone; the stored value is
				// epoch milliseconds, so one second after the epoch is stored as 1000.
				returnMap.put("defaultvalname", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateVal));
				returnMap.put("defaultval", Long.valueOf(dateVal.getTime()));
			} else if (property instanceof TextProp) {
				String strVal = (String) value;
				returnMap.put("defaultvalname", strVal);
				returnMap.put("defaultval", strVal);
			} else if (property instanceof DecimalProp) {
				returnMap.put("defaultvalname", value.toString());
				returnMap.put("defaultval", value);
			} else if (property instanceof MulBasedataProp) {
				MulBasedataDynamicObjectCollection rows = (MulBasedataDynamicObjectCollection) value;
				List<String> nameList = new ArrayList<>(rows.size());
				List<String> valueList = new ArrayList<>(rows.size());
				for (DynamicObject row : rows) {
					DynamicObject dym = row.getDynamicObject("fbasedataid");
					nameList.add(dym.getString("name"));
					valueList.add(dym.getString("id"));
				}
				returnMap.put("defaultvalname", nameList.stream().collect(Collectors.joining(";")));
				returnMap.put("defaultval", SerializationUtils.toJsonString(valueList));
			} else if (property instanceof BasedataProp) {
				// A single basedata value shows its name and keeps its id.
				DynamicObject dym = (DynamicObject) value;
				returnMap.put("defaultvalname", dym.getString("name"));
				returnMap.put("defaultval", dym.getPkValue());
			}
		}
		// A non-null value of any kind that none of the branches match leaves the map empty, and
		// the empty map is still returned.
		this.getView().returnDataToParent(returnMap);
		this.getView().close();
	}
}
