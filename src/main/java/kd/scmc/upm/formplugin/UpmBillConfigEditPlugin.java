/*
 * Drives the edit form for a bill configuration that maps a chosen source bill onto master-file
 * ("upm_masterfile") and movement-track ("upm_movetrack") records. On binding, it loads the source
 * bill's filter columns and entity operations into the filter grid and the operate combo, then
 * restores the saved filter from "billfilter" and sets editability from the preset flag and the
 * source type. Picker fields open a field-tree dialog, a list page or a default-value form, each
 * with its own close-callback key. closedCallBack routes the result by that key and writes ids and
 * display text into the header or the current entry row. Property changes clear dependent fields
 * in batches wrapped in beginInit/endInit, and saving serializes the filter grid state back into
 * "billfilter".
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.upm.business.actionform.ActionFormCfgHelper;
import kd.scmc.upm.business.colsassist.CompositeStrategy;
import kd.scmc.upm.business.colsassist.DefaultSelectStrategy;
import kd.scmc.upm.business.colsassist.EntryNodeStrategy;
import kd.scmc.upm.business.colsassist.EntryStrategy;
import kd.scmc.upm.business.colsassist.FilterStrategy;
import kd.scmc.upm.business.colsassist.IColsSelectStrategy;
import kd.scmc.upm.business.colsassist.MetaHelper;
import kd.scmc.upm.business.colsassist.SelectParams;
import kd.scmc.upm.business.colsassist.SimpleStrategy;
import kd.scmc.upm.business.colsassist.TypeSelectStategy;
import kd.scmc.upm.common.util.ColsTreeUtil;
import kd.scmc.upm.common.util.FormUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements EntryGridBindDataListener so that, once registered in initialize, the two entry grids
 * call entryGridBindData each time their rows bind.
 */
public class UpmBillConfigEditPlugin extends AbstractBasePlugIn implements EntryGridBindDataListener {

	/**
	 * Action ids given to CloseCallBack when a picker opens and matched again in closedCallBack;
	 * each picker has its own id, so a returned selection is written only to the field that opened
	 * it.
	 */
	private static final String SRCBILLENTRYCB = "srcbillentryCB";
	private static final String UPMNUMBERCB = "upmNumberCB";
	private static final String MAINF_COLCB = "mainfColCB";
	private static final String MAINFSRC_COLCB = "mainfsrcbillColCB";
	private static final String MAINFDEF_COLCB = "mainfdefvalColCB";
	private static final String TRACK_COLCB = "trackColCB";
	private static final String TRACKSRC_COLCB = "tracksrcbillColCB";
	private static final String TRACKDEF_COLCB = "trackdefvalColCB";
	/**
	 * Written into both srcbillentry and srcbillentryname when the source is not a BillEntityType,
	 * so checkSourceBillEntry sees a non-empty value and the field pickers can still open.
	 */
	private static final String SRCENTRY_NOTNEED = "*";

	// 字段选择时需排除的预定义主档字段
	private static final List<String> mainfileFixCols = Arrays.asList("id", "number", "masterfiletype",
			"masterrelation", "finaltrack", "masterid", "status", "enable", "mainstatusdate", "secondstatusdate",
			"mainstatus", "secondarystatus", "creator", "createtime", "modifier", "modifytime");

	// 字段选择时需排除的预定义流程单字段
	private static final List<String> movetrackFixCols = Arrays.asList("id", "masterfileid", "action", "billtype",
			"billid", "billentrytype", "billentryid", "operate", "mainstatus", "secondarystatus", "creator",
			"createtime");

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid mainfentry = getView().getControl("mainfentry");
		if (mainfentry != null)
			mainfentry.addDataBindListener(this);
		EntryGrid trackentry = getView().getControl("trackentry");
		if (trackentry != null) {
			trackentry.addDataBindListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setCols4FilterGridAndOpe();
		this.bindBillFilterInfo();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setEnable();
	}

	/**
	 * 加载 "单据筛选" 和 操作 页签数据
	 */
	private void setCols4FilterGridAndOpe() {
		IFormView view = getView();
		FilterGrid filterGrid = view.getControl("billfiltergrid");
		ComboEdit operate = view.getControl("operate");
		MainEntityType entityType = getSourceBillMainEntityType();
		if (entityType == null) {
			filterGrid.setFilterColumns(Collections.emptyList());
			operate.setComboItems(Collections.emptyList());
		} else {
			EntityTypeUtil helper = new EntityTypeUtil();
			List<Map<String, Object>> cols = helper.getFilterColumns(entityType, Boolean.TRUE);
			filterGrid.setEntityNumber(entityType.getName());
			filterGrid.setFilterColumns(cols);

			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityType.getName());
			List<ComboItem> operationItems = new ArrayList<>(10);
			for (Map<String, Object> op : ops) {
				String opType = (String) op.get("type");
				if (OperationTypeCache.isEntityOperation(opType)) {
					operationItems.add(new ComboItem(LocaleString.fromMap((Map) op.get("name")),
							(String) op.get("key")));
				}
			}
			operate.setComboItems(operationItems);
		}
		// Pushes the new column set to the client; setting the columns alone does not redraw the
		// grid.
		view.updateView("billfiltergrid");
	}

	/**
	 * A blank "billfilter" yields an empty FilterCondition, so a new configuration shows an empty
	 * grid instead of passing "" to the JSON parser; otherwise the string written by
	 * parseBillFilterInfo is read back.
	 */
	private void bindBillFilterInfo() {
		String billFilterStr = this.getModel().getDataEntity().getString("billfilter");
		FilterCondition condition = null;
		if (StringUtils.isBlank(billFilterStr)) {
			condition = new FilterCondition();
		} else {
			condition = SerializationUtils.fromJsonString(billFilterStr, FilterCondition.class);
		}

		FilterGrid filterGrid = getControl("billfiltergrid");
		filterGrid.SetValue(condition);
	}

	/**
	 * Only a BillEntityType lets the user pick srcbillentry. For other types changeSourceBill
	 * fills the field with "*" and it stays locked here.
	 */
	private void setSrcEntryEnable(MainEntityType entityType) {
		if (entityType instanceof BillEntityType) {
			getView().setEnable(Boolean.TRUE, new String[] { "srcbillentry" });
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "srcbillentry" });
		}
	}

	/**
	 * Resolves metadata from the "number" of the selected "srcbillobj". Returns null when no
	 * source bill is selected, and callers treat null as "no source bill" (empty filter columns,
	 * locked entry field, failed entity check).
	 */
	private MainEntityType getSourceBillMainEntityType() {
		IDataModel model = getModel();
		DynamicObject sourceBill = model.getDataEntity().getDynamicObject("srcbillobj");
		if (sourceBill == null) {
			return null;
		} else {
			String metaDataNo = sourceBill.getString("number");
			return EntityMetadataCache.getDataEntityType(metaDataNo);
		}
	}

	/**
	 * 设置页面编辑状态：预置的单据流程配置不可编辑
	 */
	private void setEnable() {
		Boolean isPreset = getModel().getDataEntity().getBoolean("ispreset");
		if (isPreset) {
			getView().setEnable(Boolean.FALSE, new String[] { "conentpanel" });
		} else {
			getView().setEnable(Boolean.TRUE, new String[] { "conentpanel" });
		}
		MainEntityType entityType = getSourceBillMainEntityType();
		setSrcEntryEnable(entityType);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> entities = e.getRows();
		EntryGrid source = (EntryGrid) e.getSource();
		String entrykey = source.getEntryKey();
		// 根据来源取值类型设置分录行字段的可编辑性
		switch (entrykey) {
		case "mainfentry":
			setEntryGridEnable(entities, "mainfsrctype", "mainfsrcbillcolno", "mainfdefval");
			break;
		case "trackentry":
			setEntryGridEnable(entities, "tracksrctype", "tracksrcbillcolno", "trackdefval");
			break;
		default:
			break;
		}
	}

	/**
	 * 分录新增行，设置默认取值字段不可修改
	 *
	 * @param e
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		IFormView view = getView();
		String entrykey = e.getEntryProp().getName();
		RowDataEntity[] rows = e.getRowDataEntities();
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			switch (entrykey) {
			case "mainfentry":
				view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "mainfdefval" });
				break;
			case "trackentry":
				view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "trackdefval" });
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 按来源取值类型设置各分录行来源单字段与默认值字段的可编辑性
	 */
	private void setEntryGridEnable(List<RowDataEntity> entities, String srctypeCol, String srcbillCol,
			String defvalCol) {
		IFormView view = getView();
		entities.forEach(entry -> {
			int rowIndex = entry.getRowIndex();
			DynamicObject entryObj = entry.getDataEntity();
			String srctype = entryObj.getString(srctypeCol);
			if ("A".equals(srctype)) {
				view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { srcbillCol });
				view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { defvalCol });
			} else {
				view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { srcbillCol });
				view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { defvalCol });
			}
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加控件监听
		this.addClickListeners(new String[] { "srcbillentry", "upmnumberfield", "mainfcolno", "mainfsrcbillcolno",
				"mainfdefval", "trackcolno", "tracksrcbillcolno", "trackdefval" });
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "srcbillentry":
			clickSrcBillEntry();
			break;
		case "upmnumberfield":
			clickCtrlCol(key);
			break;
		case "mainfcolno":
		case "trackcolno":
			clickTargetObjCol(key);
			break;
		case "mainfsrcbillcolno":
		case "tracksrcbillcolno":
			clickSourceObjCol(key);
			break;
		case "mainfdefval":
		case "trackdefval":
			clickDefvalCol(key);
			break;
		default:
			break;
		}
	}

	/**
	 * 单据配置，点击“单据体实体名称”-“单据体” 字段
	 */
	private void clickSrcBillEntry() {
		IDataModel model = getModel();
		String sourcebilltype = checkSourcebilltype(model);
		if (sourcebilltype == null)
			return;
		showColsTreePage(sourcebilltype, new EntryStrategy(), SRCBILLENTRYCB);
	}

	/**
	 * 单据配置，点击 “单据号字段” - “单据号”
	 * 
	 * @param key
	 */
	private void clickCtrlCol(String key) {
		IDataModel model = getModel();
		String sourcebilltype = checkSourcebilltype(model);
		// 来源单实体为空时直接返回
		if (sourcebilltype == null)
			return;
		// Read only after checkSourcebilltype succeeds, so it is non-null here. For a non-bill
		// source, srcbillentry holds "*", so the entry check below still passes.
		MainEntityType sourceEntityType = getSourceBillMainEntityType();
		String sourceBillEntry = checkSourceBillEntry(model);
		if (sourceBillEntry == null)
			return;
		MainEntityType billTplEntityType = EntityMetadataCache.getDataEntityType("upm_billconf");

		IDataEntityProperty property = null;
		String colCBName = null;
		switch (key) {
		case "upmnumberfield":
			property = billTplEntityType.findProperty("number");
			colCBName = UPMNUMBERCB;
			break;
		default:
			break;
		}

		TypeSelectStategy typeSelectStrategy = new TypeSelectStategy(property, Boolean.FALSE);

		IColsSelectStrategy strategy = null;
		if (sourceEntityType instanceof BillEntityType) {
			// 引入单据体选择策略
			EntryNodeStrategy entryNodeStrategy = new EntryNodeStrategy(Collections.singletonList(sourceBillEntry),
					Boolean.FALSE);
			strategy = new CompositeStrategy(Arrays.asList(new DefaultSelectStrategy[] { typeSelectStrategy, entryNodeStrategy }));
		} else {
			strategy = typeSelectStrategy;
		}
		showColsTreePage(sourcebilltype, strategy, colCBName);
	}

	/**
	 * 单据配置，点击分录“目标业务对象字段名称”字段
	 * 
	 * @param key
	 */
	private void clickTargetObjCol(String key) {
		String entryName = null;
		String colName = null;
		String colCBName = null;
		String targetObj = null;
		switch (key) {
		case "mainfcolno":
			entryName = "mainfentry";
			colName = "mainfcol";
			colCBName = MAINF_COLCB;
			targetObj = "upm_masterfile";
			break;
		case "trackcolno":
			entryName = "trackentry";
			colName = "trackcol";
			colCBName = TRACK_COLCB;
			targetObj = "upm_movetrack";
			break;
		default:
			return;
		}
		List<String> existCols = new ArrayList<>(16);
		DynamicObjectCollection colsMap = getModel().getEntryEntity(entryName);
		for (DynamicObject colMap : colsMap) {
			String targetObjCol = colMap.getString(colName);
			if (StringUtils.isNotEmpty(targetObjCol)) {
				existCols.add(targetObjCol);
			}
		}
		if ("upm_masterfile".equals(targetObj)) {
			// 添加主档分录预定义字段
			existCols.add("entryentity");
			existCols.addAll(mainfileFixCols);
		} else if ("upm_movetrack".equals(targetObj)) {
			// 添加流程单预定义字段
			existCols.addAll(movetrackFixCols);
		}
		showColsTreePage(targetObj, new FilterStrategy(existCols, Boolean.TRUE), colCBName);
	}

	/**
	 * 单据配置，点击分录“来源单字段名称”
	 * 
	 * @param key
	 */
	private void clickSourceObjCol(String key) {
		String targetObjtype = null;
		String entryName = null;
		String targetColName = null;
		String srcColCBName = null;
		switch (key) {
		case "mainfsrcbillcolno":
			targetObjtype = "upm_masterfile";
			entryName = "mainfentry";
			targetColName = "mainfcol";
			srcColCBName = MAINFSRC_COLCB;
			break;
		case "tracksrcbillcolno":
			targetObjtype = "upm_movetrack";
			entryName = "trackentry";
			targetColName = "trackcol";
			srcColCBName = TRACKSRC_COLCB;
			break;
		default:
			return;
		}
		IDataModel model = getModel();
		String sourcebilltype = checkSourcebilltype(model);
		// 来源单实体为空时直接返回
		if (sourcebilltype == null)
			return;
		MainEntityType sourceEntityType = getSourceBillMainEntityType();
		String sourceBillEntry = checkSourceBillEntry(model);
		if (sourceBillEntry == null)
			return;

		IColsSelectStrategy strategy = null;
		// 根据目标业务对象获取业务对象元数据
		int index = model.getEntryCurrentRowIndex(entryName);
		// Reads the stored target key, not its display text, from the row that currently has focus
		// in that entry.
		String prop = (String) model.getValue(targetColName, index);
		if (StringUtils.isEmpty(prop)) {
			String message = ResManager.loadKDString("当前行目标业务对象实体名称为空，请先选择目标业务对象实体名称。",
					"UpmBillConfigEditPlugin_0", "scmc-upm-form", new Object[0]);
			getView().showTipNotification(message);
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
		// A dotted key keeps only its last segment for findProperty, so "x.y" looks up "y" and "y"
		// is used as is.
		String[] props = prop.split("\\.");
		if (props.length > 1) {
			prop = props[props.length - 1];
		}
		IDataEntityProperty property = dataEntityType.findProperty(prop);
		TypeSelectStategy typeSelectStrategy = new TypeSelectStategy(property);
		if (sourceEntityType instanceof BillEntityType) {
			// 引入单据体选择策略
			EntryNodeStrategy entryNodeStrategy = new EntryNodeStrategy(Collections.singletonList(sourceBillEntry),
					Boolean.TRUE);
			strategy = new CompositeStrategy(Arrays.asList(new DefaultSelectStrategy[] { typeSelectStrategy, entryNodeStrategy }));
		} else {
			strategy = typeSelectStrategy;
		}
		showColsTreePage(sourcebilltype, strategy, srcColCBName);
	}

	/**
	 * 单据配置，点击分录“默认值字段名称”
	 * 
	 * @param key
	 */
	private void clickDefvalCol(String key) {
		String entryName = null;
		String targetObjtype = null;
		String targetColName = null;
		String colCBName = null;
		switch (key) {
		case "mainfdefval":
			entryName = "mainfentry";
			targetObjtype = "upm_masterfile";
			targetColName = "mainfcol";
			colCBName = MAINFDEF_COLCB;
			break;
		case "trackdefval":
			entryName = "trackentry";
			targetObjtype = "upm_movetrack";
			targetColName = "trackcol";
			colCBName = TRACKDEF_COLCB;
			break;
		default:
			break;
		}
		IDataModel model = getModel();
		int index = model.getEntryCurrentRowIndex(entryName);
		String prop = (String) model.getValue(targetColName, index);
		if (StringUtils.isEmpty(prop)) {
			String message = ResManager.loadKDString("当前行目标业务对象实体名称为空，请先选择目标业务对象实体名称。",
					"UpmBillConfigEditPlugin_0", "scmc-upm-form", new Object[0]);
			getView().showTipNotification(message);
			return;
		}
		MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
		String[] props = prop.split("\\.");
		if (props.length > 1) {
			prop = props[props.length - 1];
		}
		IDataEntityProperty property = targetEntityType.findProperty(prop);
		// A base data field takes a record from its base entity's list; all other fields take a
		// typed value from the custom form.
		if (property instanceof BasedataProp) {
			ActionFormCfgHelper.showListSelectPage(this, ((BasedataProp) property).getBaseEntityId(), colCBName);
		} else {
			Map<String, Object> pageParam = new HashMap<>(2);
			pageParam.put("entitytype", targetObjtype);
			pageParam.put("fieldkey", prop);
			showDefaultValPage(pageParam, colCBName);
		}
	}

	/**
	 * 自定义默认值录入页面
	 */
	private void showDefaultValPage(Map<String, Object> pageParam, String closeBackSymbol) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("upm_defaulval_form");
		showParameter.setCloseCallBack(new CloseCallBack(this, closeBackSymbol));
		// 在 Modal 对话框中打开展示页面
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().putAll(pageParam);
		getView().showForm(showParameter);
	}

	/**
	 * 检查单据标识是否为空
	 * 
	 * @param model
	 * @return 单据标识
	 */
	private String checkSourcebilltype(IDataModel model) {
		DynamicObject sourceBill = (DynamicObject) model.getValue("srcbillobj");
		if (sourceBill == null) {
			String message = ResManager.loadKDString("单据为空，请先选择单据。", "UpmBillConfigEditPlugin_1", "scmc-upm-form",
					new Object[0]);
			getView().showTipNotification(message);
			return null;
		} else {
			return sourceBill.getString("number");
		}
	}

	/**
	 * 检查单据体是否为空
	 * 
	 * @param model
	 * @return 单据体字段key
	 */
	private String checkSourceBillEntry(IDataModel model) {
		String sourceBillEntry = model.getDataEntity().getString("srcbillentry");
		if (sourceBillEntry == null || sourceBillEntry.isEmpty()) {
			String message = ResManager.loadKDString("单据体为空，请先选择单据体。", "UpmBillConfigEditPlugin_2", "scmc-upm-form",
					new Object[0]);
			getView().showTipNotification(message);
			return null;
		} else {
			return sourceBillEntry;
		}
	}

	/**
	 * 业务对象字段选择的公用方法
	 * 
	 * @param entityNumber 树形控件显示的实体标识
	 * @param strategy     树形控件过滤策略
	 * @param key          回调key
	 */
	private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String key) {
		IColsSelectStrategy selectStrategy = strategy;
		if (selectStrategy == null) {
			selectStrategy = new SimpleStrategy();
		}
		SelectParams params = new SelectParams();
		MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
		String jsonTree = metaHelper.buildTree2JSON();
		params.setJsonTree(jsonTree);
		FormShowParameter fp = FormUtil.readyColsTreePage(params.toMap(), new CloseCallBack(this, key));
		getView().showForm(fp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		switch (actionId) {
		case SRCBILLENTRYCB:
		case UPMNUMBERCB:
			objCloseCallBack(e, actionId);
			break;
		case MAINF_COLCB:
		case TRACK_COLCB:
		case MAINFSRC_COLCB:
		case TRACKSRC_COLCB:
			objColCloseCallBack(e, actionId);
			break;
		case MAINFDEF_COLCB:
		case TRACKDEF_COLCB:
			objDefvalCloseCallBack(e, actionId);
		default:
			break;
		}
	}

	/**
	 * 树形字段选择控件对象回调
	 * 
	 * @param e
	 * @param actionId
	 */
	private void objCloseCallBack(ClosedCallBackEvent e, String actionId) {
		String col = null;
		String colName = null;
		// 是否校验选中节点、是否校验数据库字段名称
		boolean valProp = false;
		boolean valDBCol = false;
		switch (actionId) {
		case SRCBILLENTRYCB:
			col = "srcbillentry";
			colName = "srcbillentryname";
			break;
		case UPMNUMBERCB:
			col = "upmnumberfield";
			valProp = true;
			valDBCol = true;
			break;
		default:
			return;
		}
		IDataModel model = getModel();
		JSONArray data = ColsTreeUtil.parseReturnData(e);
		if (data == null || data.isEmpty())
			return;
		JSONObject info = data.getJSONObject(0);
		String id = info.getString("id");
		// 选中的是实体节点而非字段时不赋值
		if (valProp && checkChooseEntity(id)) {
			return;
		}
		if (valDBCol) {
			MainEntityType meta = getSourceBillMainEntityType();
			// 校验选择的字段是否有数据库字段名称
			if (!(checkDatabaseCol(meta, id))) {
				return;
			}
		}
		// Written outside beginInit, so propertyChanged still fires. For srcbillentry this runs
		// changeSourceBill, which clears upmnumberfield and the source columns of the entry rows
		// picked against the old entry.
		model.setValue(col, id);
		if (colName != null) {
			model.setValue(colName, info.getString("text"));
		}
	}

	/**
	 * 目标业务对象回调
	 * 
	 * @param e
	 * @param actionId
	 */
	private void objColCloseCallBack(ClosedCallBackEvent e, String actionId) {
		String entryName = null;
		String colNo = null;
		String col = null;
		String clrColNo = null;
		String clrCol = null;
		String srctypeCol = null;
		String defvalCol = null;
		String defvalidCol = null;
		boolean valSrcEntry = false;
		MainEntityType meta;

		switch (actionId) {
		case MAINF_COLCB:
			entryName = "mainfentry";
			colNo = "mainfcolno";
			col = "mainfcol";
			clrColNo = "mainfsrcbillcolno";
			clrCol = "mainfsrcbillcol";
			srctypeCol = "mainfsrctype";
			defvalCol = "mainfdefval";
			defvalidCol = "mainfdefvalid";
			meta = EntityMetadataCache.getDataEntityType("upm_masterfile");
			break;
		case TRACK_COLCB:
			entryName = "trackentry";
			colNo = "trackcolno";
			col = "trackcol";
			clrColNo = "tracksrcbillcolno";
			clrCol = "tracksrcbillcol";
			defvalCol = "trackdefval";
			defvalidCol = "trackdefvalid";
			meta = EntityMetadataCache.getDataEntityType("upm_movetrack");
			break;
		case MAINFSRC_COLCB:
			entryName = "mainfentry";
			colNo = "mainfsrcbillcolno";
			col = "mainfsrcbillcol";
			valSrcEntry = true;
			meta = getSourceBillMainEntityType();
			break;
		case TRACKSRC_COLCB:
			entryName = "trackentry";
			colNo = "tracksrcbillcolno";
			col = "tracksrcbillcol";
			valSrcEntry = true;
			meta = getSourceBillMainEntityType();
			break;
		default:
			return;
		}
		IFormView view = getView();
		IDataModel model = getModel();
		int index = model.getEntryCurrentRowIndex(entryName);
		JSONArray data = ColsTreeUtil.parseReturnData(e);
		if (data == null || data.isEmpty())
			return;
		JSONObject info = data.getJSONObject(0);
		String id = info.getString("id");
		// 来源单字段选中的是实体节点而非字段时不赋值
		if (valSrcEntry && checkChooseEntity(id)) {
			return;
		}
		// 校验选择的字段是否有数据库字段名称
		if (!(checkDatabaseCol(meta, id))) {
			return;
		}

		// Init mode stops propertyChanged from firing. Without it, writing the display text into
		// colNo would run changeTargetObjCol and clear the key just stored in col. The row is
		// therefore refreshed explicitly with updateView afterwards.
		model.beginInit();
		model.setValue(col, id, index);
		model.setValue(colNo, info.getString("text"), index);
		if (srctypeCol != null) {
			model.setValue(srctypeCol, "A", index);
		}
		if (clrColNo != null) {
			model.setValue(clrColNo, null, index);
		}
		if (clrCol != null) {
			model.setValue(clrCol, null, index);
		}
		if (defvalCol != null) {
			model.setValue(defvalCol, null, index);
		}
		if (defvalidCol != null) {
			model.setValue(defvalidCol, null, index);
		}
		model.endInit();
		view.updateView(entryName, index);
	}

	/**
	 * 分录自定义默认值录入页面回调
	 * 
	 * @param e
	 * @param actionId
	 */
	private void objDefvalCloseCallBack(ClosedCallBackEvent e, String actionId) {
		IFormView view = getView();
		IDataModel model = getModel();
		String entryName = null;
		String defvalCol = null;
		String defvalidCol = null;
		switch (actionId) {
		case MAINFDEF_COLCB:
			entryName = "mainfentry";
			defvalCol = "mainfdefval";
			defvalidCol = "mainfdefvalid";
			break;
		case TRACKDEF_COLCB:
			entryName = "trackentry";
			defvalCol = "trackdefval";
			defvalidCol = "trackdefvalid";
			break;
		default:
			break;
		}
		int index = model.getEntryCurrentRowIndex(entryName);

		// 获取回调后传来的参数
		Object returnVal = e.getReturnData();
		String name = null;
		Object val = null;
		if (ObjectUtils.isEmpty(returnVal)) {
			return;
		} else if (returnVal instanceof Map) {
			Map<String, Object> returnMap = (Map<String, Object>) returnVal;
			name = MapUtils.getString(returnMap, "defaultvalname");
			val = MapUtils.getObject(returnMap, "defaultval");
		} else if (returnVal instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnVal;
			ListSelectedRow row = rows.get(0);
			if (ObjectUtils.isNotEmpty(row.getBillNo())) {
				name = row.getBillNo();
				val = row.getBillNo();
			} else if (ObjectUtils.isNotEmpty(row.getName())) {
				name = row.getName();
				val = row.getPrimaryKeyValue();
			} else {
				name = row.getNumber();
				val = row.getPrimaryKeyValue();
			}
		}

		// 赋回默认值字段值
		model.beginInit();
		model.setValue(defvalCol, name, index);
		model.setValue(defvalidCol, val, index);
		model.endInit();
		view.updateView(entryName, index);
	}

	/**
	 * 判断选中的节点是否为来源单的实体（单据体）而非字段；未选择来源单时也返回 true
	 * 
	 * @param prop
	 * @return
	 */
	private boolean checkChooseEntity(String prop) {
		MainEntityType meta = getSourceBillMainEntityType();
		if (meta != null) {
			return meta.getAllEntities().containsKey(prop);
		}
		return true;
	}

	/**
	 * 校验选择的字段是否有数据库字段名称
	 * 
	 * @param meta
	 * @return
	 */
	private boolean checkDatabaseCol(MainEntityType meta, String id) {
		if (meta instanceof BillEntityType) {
			IDataEntityProperty prop;
			String[] keys = id.split("\\.");
			if (keys.length >= 2) {
				String entry = keys[keys.length - 2];
				String key = keys[keys.length - 1];
				prop = meta.getAllEntities().get(entry).getFields().get(key);
			} else {
				prop = meta.getAllFields().get(id);
			}
			String dbCol = prop.getAlias();
			if (dbCol == null || dbCol.isEmpty()) {

				getView().showTipNotification(ResManager.loadKDString("不能选择数据库字段名为空的字段。",
						"UpmBillConfigEditPlugin_3", "scmc-upm-form", new Object[0]));
				return false;
			}
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "srcbillobj":
		case "srcbillentry":
			changeSourceBill(e, key);
			break;
		case "mainfcolno":
		case "trackcolno":
		case "mainfsrcbillcolno":
		case "tracksrcbillcolno":
			changeTargetObjCol(e, key);
			break;
		case "mainfsrctype":
		case "tracksrctype":
			changeSrcType(e, key);
			break;
		case "mainfdefval":
		case "trackdefval":
			changeDefval(e, key);
			break;
		default:
			break;
		}
	}

	/**
	 * 分录的 目标业务对象字段名称 或 来源单字段 变更，实体名称连动修改
	 * 
	 * @param e
	 * @param key
	 */
	private void changeTargetObjCol(PropertyChangedArgs e, String key) {
		String entryName = null;
		String tarCol = null;
		String srcColNo = null;
		String srcCol = null;
		String defvalCol = null;
		String defvalidCol = null;
		switch (key) {
		case "mainfcolno":
			entryName = "mainfentry";
			tarCol = "mainfcol";
			srcColNo = "mainfsrcbillcolno";
			srcCol = "mainfsrcbillcol";
			defvalCol = "mainfdefval";
			defvalidCol = "mainfdefvalid";
			break;
		case "trackcolno":
			entryName = "trackentry";
			tarCol = "trackcol";
			srcColNo = "tracksrcbillcolno";
			srcCol = "tracksrcbillcol";
			defvalCol = "trackdefval";
			defvalidCol = "trackdefvalid";
			break;
		case "mainfsrcbillcolno":
			entryName = "mainfentry";
			tarCol = "mainfsrcbillcol";
			break;
		case "tracksrcbillcolno":
			entryName = "trackentry";
			tarCol = "tracksrcbillcol";
			break;
		default:
			break;
		}
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = getModel();
		model.beginInit();
		for (ChangeData changeData : changeSet) {
			int rowIndex = changeData.getRowIndex();
			model.setValue(tarCol, null, rowIndex);
			if (srcColNo != null) {
				model.setValue(srcColNo, null, rowIndex);
			}
			if (srcCol != null) {
				model.setValue(srcCol, null, rowIndex);
			}
			if (defvalCol != null) {
				model.setValue(defvalCol, null, rowIndex);
			}
			if (defvalidCol != null) {
				model.setValue(defvalidCol, null, rowIndex);
			}
		}
		model.endInit();
		getView().updateView(entryName);
	}

	/**
	 * 选择来源单据时，清空单据体字段、单据筛选、操作，并更新单据体字段可编辑性，如果不需要选择单据体，则单据体字段置为 “*”；
	 * 清空单据号字段；主档分录来源取值类型置为"A"并清空来源单字段及默认值，流程单分录清空来源单字段
	 * 
	 * @param e
	 * @param key
	 */
	private void changeSourceBill(PropertyChangedArgs e, String key) {
		IDataModel model = getModel();
		model.beginInit();
		if ("srcbillobj".equals(key)) {
			MainEntityType entityType = getSourceBillMainEntityType();
			if (entityType instanceof BillEntityType) {
				model.setValue("srcbillentry", null);
				model.setValue("srcbillentryname", null);
			} else {
				model.setValue("srcbillentry", SRCENTRY_NOTNEED);
				model.setValue("srcbillentryname", SRCENTRY_NOTNEED);
			}
			model.setValue("operate", null);
			FilterGrid filterGrid = getControl("billfiltergrid");
			filterGrid.SetValue(new FilterCondition());
			model.setValue("billfilter", "");
			// Runs after the new source is already in the model, because it reads "srcbillobj" to
			// reload the filter columns and operations.
			setCols4FilterGridAndOpe();
			setSrcEntryEnable(entityType);
		}
		model.setValue("upmnumberfield", null);
		DynamicObjectCollection mainfEntries = model.getEntryEntity("mainfentry");
		DynamicObjectCollection trackEntries = model.getEntryEntity("trackentry");
		if (!mainfEntries.isEmpty()) {
			for (int i = 0; i < mainfEntries.size(); i++) {
				model.setValue("mainfsrctype", "A", i);
				model.setValue("mainfsrcbillcolno", null, i);
				model.setValue("mainfsrcbillcol", null, i);
				model.setValue("mainfdefval", null, i);
				model.setValue("mainfdefvalid", null, i);
			}
		}
		if (!trackEntries.isEmpty()) {
			for (int i = 0; i < trackEntries.size(); i++) {
				model.setValue("tracksrcbillcolno", null, i);
				model.setValue("tracksrcbillcol", null, i);
			}
		}
		model.endInit();
		getView().updateView();
	}

	/**
	 * 主档或流程单分录的来源取值类型变更时：1、类型为"A"时清空默认值； 2、其他类型时清空来源单字段；
	 * 3、主档中物料和组织字段只能取源单字段，恢复原值并显示错误提示
	 * 
	 * @param e
	 * @param key
	 */
	private void changeSrcType(PropertyChangedArgs e, String key) {
		String entryName = null;
		String srcbillCol = null;
		String srcbillnoCol = null;
		String defvalCol = null;
		String defvalidCol = null;
		switch (key) {
		case "mainfsrctype":
			entryName = "mainfentry";
			srcbillCol = "mainfsrcbillcol";
			srcbillnoCol = "mainfsrcbillcolno";
			defvalCol = "mainfdefval";
			defvalidCol = "mainfdefvalid";
			break;
		case "tracksrctype":
			entryName = "trackentry";
			srcbillCol = "tracksrcbillcol";
			srcbillnoCol = "tracksrcbillcolno";
			defvalCol = "trackdefval";
			defvalidCol = "trackdefvalid";
			break;
		default:
			break;
		}
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = getModel();
		model.beginInit();
		for (ChangeData changeData : changeSet) {
			int rowIndex = changeData.getRowIndex();
			String srctype = (String) changeData.getNewValue();
			if ("A".equals(srctype)) {
				model.setValue(defvalCol, null, rowIndex);
				model.setValue(defvalidCol, null, rowIndex);
			} else {
				if ("mainfsrctype".equals(key)) {
					String targetField = (String) model.getValue("mainfcol", rowIndex);
					if ("material".equals(targetField) || "org".equals(targetField)) {
						String oldValue = (String) changeData.getOldValue();
						// Done in init mode, so restoring the old value does not fire
						// changeSrcType again.
						model.setValue(key, oldValue, rowIndex);
						getView().showErrorNotification(ResManager.loadKDString(
								"主档字段映射中物料和组织字段的来源取值类型只能是源单字段。", "UpmBillConfigEditPlugin_4", "scmc-upm-form",
								new Object[0]));
						continue;
					}
				}
				model.setValue(srcbillCol, null, rowIndex);
				model.setValue(srcbillnoCol, null, rowIndex);
			}
		}
		model.endInit();
		getView().updateView(entryName);
	}

	/**
	 * 默认值变更时清空对应的默认值id
	 * 
	 * @param e
	 * @param key
	 */
	private void changeDefval(PropertyChangedArgs e, String key) {
		String entryName = null;
		String defvalidCol = null;
		switch (key) {
		case "mainfdefval":
			entryName = "mainfentry";
			defvalidCol = "mainfdefvalid";
			break;
		case "trackdefval":
			entryName = "trackentry";
			defvalidCol = "trackdefvalid";
			break;
		default:
			break;
		}
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = getModel();
		model.beginInit();
		for (ChangeData changeData : changeSet) {
			int rowIndex = changeData.getRowIndex();
			model.setValue(defvalidCol, null, rowIndex);
		}
		model.endInit();
		getView().updateView(entryName);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
			beforeSave(e);
			break;
		default:
			break;
		}
	}

	// 保存前处理
	private void beforeSave(BeforeDoOperationEventArgs e) {
		IDataModel model = getModel();
		String billFilterInfo = this.parseBillFilterInfo();
		model.setValue("billfilter", billFilterInfo);
	}

	// 将单据筛选条件序列化为 JSON 字符串
	private String parseBillFilterInfo() {
		FilterGrid grid = getControl("billfiltergrid");
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		return SerializationUtils.toJsonString(condition);
	}
}
