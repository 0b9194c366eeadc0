/*
 * Drives a workbench form that lists UPM master-file instances from upm_masterfile and runs
 * configured actions against the rows the user selects. The query operation combines role-based
 * and user-entered filters with a stored common filter. It can join extension datasets onto the
 * result and then fills the "entry" grid in one batch. The grid selection limits which actions the
 * "action" F7 offers. The execute button then dispatches on the action's service type: printing,
 * opening existing bills, generating or pushing a bill, or opening a modal action form whose close
 * callback refreshes the grid.
 */
package kd.scmc.upm.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.upm.business.CreateBizBillHelper;
import kd.scmc.upm.business.MasterRelationHelper;
import kd.scmc.upm.business.PushServiceHelper;
import kd.scmc.upm.business.RoleDataIsolationHelper;
import kd.scmc.upm.business.UpmActionHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelper;
import kd.scmc.upm.business.action.PrintActionModel;
import kd.scmc.upm.business.actionform.ActionFormCfgHelper;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;
import kd.scmc.upm.common.consts.UpmStateField;
import kd.scmc.upm.common.util.FormUtil;
import kd.sdk.scmc.upm.extpoint.ExtDataDefineInfo;

/**
 * 表单插件，UPM实例工作台
 */
public class UpmWorkbenchPlugin extends AbstractFormPlugin
		implements BeforeF7SelectListener, HyperLinkClickListener, RowClickEventListener {

	/**
	 * Receives error details from both print paths; the entries hold the exception message and the
	 * stack trace as a string.
	 */
	private static final Log logger = LogFactory.getLog(UpmWorkbenchPlugin.class);
	/**
	 * Serves as both the execute button's control key and the close-callback tag of the simple
	 * action form, so click and closedCallBack must both compare against this same value.
	 */
	private static final String EXEOP = "exeop";
	/**
	 * Operation key of the query button, handled in afterDoOperation after the platform finishes
	 * the operation.
	 */
	private static final String QUERY = "query";
	/**
	 * Container holding the query fields; it is collapsed after each query so the result grid gets
	 * the space.
	 */
	private static final String QUERYPANEL = "querypanel";
	/**
	 * Close-callback tag for the common-filter modal, matched in closedCallBack to read back the
	 * serialized condition.
	 */
	private static final String COMMONFILTERSYMBOL = "commonfiltersymbol";
	/**
	 * String compared against both the print result's "success" entry and the action form's return
	 * data; both are strings, not booleans.
	 */
	private static final String TRUE = "true";

	/**
	 * Wiring done here is what routes the platform events to beforeF7Select, click, hyperLinkClick
	 * and entryRowClick below.
	 */
	@Override
	public void registerListener(EventObject e) {

		// The three F7 fields registered here are exactly the keys beforeF7Select switches on; a
		// new F7 filter needs both places changed.
		FormUtil.addF7Listener(this, "action", "qry_org", "qry_material");
		addClickListeners(new String[] { "commonfilter", EXEOP });

		// The grid may be absent from a given layout, so listeners are attached only when the
		// control resolves.
		EntryGrid control = this.getControl("entry");
		if (control != null) {
			control.addHyperClickListener(this);
			control.addRowClickListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 默认填充当前组织
		long orgId = RequestContext.get().getOrgId();
		// The login organization is prefilled only when the role-isolation helper confirms it;
		// otherwise qry_org stays empty and no org equality filter is added.
		boolean exist = RoleDataIsolationHelper.isExist(orgId);
		if (exist) {
			this.getModel().setValue("qry_org", orgId);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		// Both the source grid and its entry key are checked, so only clicks in the "entry" grid
		// affect the chosen action.
		EntryGrid entry = (EntryGrid) e.getSource();
		String entryKey = entry.getEntryKey();

		// A new row click clears any chosen action because the action F7 list depends on the
		// selected rows' state (see beforeSelectAction). An action picked for the old selection
		// may not be valid for the new one.
		if ("entry".equals(entryKey)) {
			IDataModel model = this.getModel();
			DynamicObject action = (DynamicObject) model.getValue("action");
			if (action != null) {
				model.setValue("action", null);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 关闭时不检查数据变更
		e.setCheckDataChange(false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		// Only the three registered F7 fields get a list filter; any other field falls to default
		// and opens unfiltered.
		String key = e.getProperty().getName();
		switch (key) {

		case "action":
			// 过滤可选动作
			beforeSelectAction(e);
			break;

		case "qry_material":
			// 车辆过滤隔离
			List<Long> userRoleVehicleList = RoleDataIsolationHelper.getUserRoleVehicleList();
			// Material choices are restricted to the vehicle ids from the user's roles; the same
			// restriction is applied again to query results in getQFilter.
			QFilter vehicleQFilter = new QFilter("id", "in", userRoleVehicleList);
			ListShowParameter show = (ListShowParameter) e.getFormShowParameter();
			show.getListFilterParameter().setFilter(vehicleQFilter);
			break;

		case "qry_org":
			// 数据隔离-获取所有角色对应的组织
			List<Long> userRoleOrgList = RoleDataIsolationHelper.getUserRoleOrgList(0L);
			QFilter roleQFilter = new QFilter("id", "in", userRoleOrgList);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(roleQFilter);
			break;

		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		// Only the query operation is acted on; other operation keys pass through with no plugin
		// work.
		String operateKey = e.getOperateKey();
		switch (operateKey) {
		// 查询按钮
		case QUERY:
			queryAndShowData();
			break;

		default:
			break;
		}
	}

	/**
	 * 查询主档信息并展示在工作台中
	 */
	public void queryAndShowData() {

		// Existing rows are removed first, so a query with no matches leaves the grid empty rather
		// than showing stale rows.
		IDataModel model = this.getModel();
		// 清空所有行
		model.deleteEntryData("entry");

		// 扩展信息
		List<ExtDataDefineInfo> extDataInfoList = WorkBenchExecuteHelper.getExtDataInfo(this.getModel());
		// 主档扩展组件配置信息
		Map<String, DynamicObject> masterCombCfg = WorkBenchExecuteHelper.getMasterCombCfg();

		// 主档需查询的字段
		String queryFields = getQueryFields();
		// 获取完整查询字段
		queryFields = getFullQueryFields(queryFields, extDataInfoList, masterCombCfg);
		// 查询主档信息
		DataSet masterFileList = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"upm_masterfile", queryFields, this.getQFilter(), null);

		// 待设置值的额外字段
		List<String> extFields = new ArrayList<>(16);
		// Each extension contributes a left dataset joined to the master rows. queryFields keeps
		// growing across iterations, so every join's select also carries forward the extension
		// fields of earlier joins.
		if (extDataInfoList != null && extDataInfoList.size() > 0) {

			for (ExtDataDefineInfo extInfo : extDataInfoList) {
				// 单据符号
				String billSymbol = extInfo.getBillSymbol();
				DataSet extDataSet = extInfo.getExtDataSet();
				List<String> fields = extInfo.getFields();
				// Extensions missing their symbol, dataset or field list are skipped without
				// error, as are those without a matching master combination config below.
				if (billSymbol == null || extDataSet == null || fields == null) {
					continue;
				}

				// The config maps a bill symbol to the master field and the extension field used
				// as join keys. getFullQueryFields has already added that master field to the base
				// query, so the join key exists in the DataSet.
				DynamicObject masterCfg = masterCombCfg.get(billSymbol);
				if (masterCfg == null) {
					continue;
				}

				// 追加扩展字段到查询字段中
				queryFields = queryFields.concat(",").concat(String.join(",", fields));

				// For example, with masterfield "material" and additionalfield "vehicle", master
				// rows are matched to extension rows where material equals vehicle.
				String masterField = masterCfg.getString("masterfield");
				String additionalField = masterCfg.getString("additionalfield");
				// 按主档字段与扩展字段关联扩展数据
				masterFileList = masterFileList.join(extDataSet).on(masterField, additionalField)
						.select(queryFields.split(",")).finish();

				extFields.addAll(extInfo.getFields());
			}
		}

		// The count runs on a copy so the original DataSet is still available for the row loop
		// below.
		int masterFileSize = masterFileList.copy().count("id", false);
		if (masterFileSize > 0) {

			int rowIndex = 0;
			// Values are staged per row index starting at 0 and then created in one batch call.
			// rowIndex must therefore increase by exactly one per row.
			TableValueSetter valueSetter = new TableValueSetter();
			for (Row row : masterFileList) {
				// 主档编号（UPM实例编号）
				valueSetter.set("masterfile", row.getLong("id"), rowIndex);

				// 组织、物料、可用状态、位置、绘牌关联、主状态、主状态更新完成时间、从状态、从状态更新完成日期、生产日期、原主档、拟制、拟制时间
				String[] fieldArray = ("org," + "material," + "usability," + "location," + "masterrelation," + "mainstatus,"
								+ "mainstatusdate," + "secondarystatus," + "secondstatusdate," + "productdate,"
								+ "oldmasterfile,creator,createtime").split(",");
				// This list must stay in step with getQueryFields. A name listed here but not
				// queried would make row.get fail.
				for (String propertyField : fieldArray) {
					valueSetter.set(propertyField, row.get(propertyField), rowIndex);
				}
				for (String field : extFields) {
					// 需要判断从数据库中查询的数据，存在于模型中
					IDataEntityProperty property = model.getProperty(field);
					// Extension fields returned by the query but not declared on the form model
					// are skipped, so extensions may return more columns than the grid shows.
					if (property != null) {
						valueSetter.set(field, row.get(field), rowIndex);
					}
				}
				rowIndex++;
			}
			// Batch row creation exists on AbstractFormDataModel rather than IDataModel, hence the
			// cast.
			AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
			abstractFormDataModel.batchCreateNewEntryRow("entry", valueSetter);
		}
		// The DataSet is closed after the rows are read to release the query resource; no row
		// access may follow.
		if (masterFileList != null) {
			masterFileList.close();
		}

		// Collapses the filter panel after each query, whether or not anything was found.
		Container control = this.getControl(QUERYPANEL);
		// 设置执行查询的过滤面板为折叠状态
		control.setCollapse(true);
		// Marking the model unchanged stops the freshly loaded rows from counting as user edits.
		model.setDataChanged(false);
		this.getView().updateView();
	}

	/**
	 * 获取完整的查询字段集合
	 *
	 * @param queryFields
	 * @param extDataInfoList
	 * @param masterCombCfg   主档扩展组件配置信息
	 * @return
	 */
	private String getFullQueryFields(String queryFields, List<ExtDataDefineInfo> extDataInfoList,
			Map<String, DynamicObject> masterCombCfg) {

		// With no extensions the base field list is returned unchanged.
		if (extDataInfoList != null && extDataInfoList.size() > 0) {

			// Splitting into a list allows the duplicate check before a master join field is
			// appended. For example, "org,...,id" plus masterfield "org" stays unchanged, while
			// masterfield "number" is appended once.
			List<String> queryFieldList = new ArrayList<>(Arrays.asList(queryFields.split(",")));

			for (ExtDataDefineInfo extInfo : extDataInfoList) {
				// 单据符号
				String billSymbol = extInfo.getBillSymbol();
				if (StringUtils.isBlank(billSymbol)) {
					continue;
				}

				DynamicObject masterCfg = masterCombCfg.get(billSymbol);
				if (masterCfg == null) {
					continue;
				}

				String masterField = masterCfg.getString("masterfield");
				// Several extensions may share a master join field; it is added only once so the
				// select list has no duplicate column.
				if (!queryFieldList.contains(masterField)) {
					queryFieldList.add(masterField);
				}
			}
			// 需要重新赋值queryFields字段，否则无法获取完整的查询字段
			return String.join(",", queryFieldList);
		}
		return queryFields;
	}

	/**
	 * 需要查询的字段
	 * 
	 * @return 字段集合信息
	 */
	private String getQueryFields() {

		// Thirteen display fields; queryAndShowData's fieldArray repeats the same names and must
		// be changed together with this string.
		String allProperty = "org," + "material," + "usability," + "location," + "masterrelation," + "mainstatus,"
				+ "mainstatusdate," + "secondarystatus," + "secondstatusdate," + "productdate," + "oldmasterfile,"
				+ "creator," + "createtime";
		// 补充实例主键字段
		allProperty = allProperty.concat(",").concat("id");
		// The id is appended last because queryAndShowData reads it for the masterfile column and
		// counts rows by it.
		return allProperty;
	}

	/**
	 * 获取过滤条件
	 * 
	 */
	private QFilter[] getQFilter() {

		// 获取当前登录人所有的有效角色
		List<Long> userRoleList = RoleDataIsolationHelper.getUserRoleList();
		// 1.取所有角色对应的组织
		List<Long> roleOrgList = RoleDataIsolationHelper.getRoleOrgList(userRoleList);
		// 2.取所有角色对应的车辆
		List<Long> roleVehicleList = RoleDataIsolationHelper.getRoleVehicleList(userRoleList);

		// The role restriction is always applied: rows must belong to one of the role
		// organizations and one of the role vehicles, before any user criteria narrow it further.
		QFilter qFilter = new QFilter("org", "in", roleOrgList);
		qFilter.and("material", "in", roleVehicleList);

		IDataModel model = this.getModel();

		// 编号（UPM实例编号）
		String number = (String) model.getValue("qry_number");
		// Each criterion below is added only when its field has a value. Empty fields leave the
		// query unconstrained on that column.
		if (StringUtils.isNotEmpty(number)) {
			qFilter.and("number", "=", number);
		}

		// 组织
		DynamicObject org = (DynamicObject) model.getValue("qry_org");
		if (org != null) {
			qFilter.and("org", "=", org.getPkValue());
		}

		// 物料
		DynamicObject material = (DynamicObject) model.getValue("qry_material");
		if (material != null) {
			qFilter.and("material", "=", material.getPkValue());
		}

		// 可用状态
		DynamicObject usability = (DynamicObject) model.getValue("qry_usability");
		if (usability != null) {
			qFilter.and("usability", "=", usability.getPkValue());
		}

		// 位置
		DynamicObject location = (DynamicObject) model.getValue("qry_location");
		if (location != null) {
			qFilter.and("location", "=", location.getPkValue());
		}

		// 主状态
		DynamicObject mainStatus = (DynamicObject) model.getValue("qry_mainstatus");
		if (mainStatus != null) {
			qFilter.and("mainstatus", "=", mainStatus.getPkValue());
		}

		// 主状态日期（主状态更新完成时间）
		Date mainStatusDate = (Date) model.getValue("qry_mainstatusdate");
		// The range runs from the picked date to the value the helper returns with flag true. The
		// same pattern is used below for the secondary status date and the creation time.
		if (mainStatusDate != null) {
			qFilter.and("mainstatusdate", ">=", mainStatusDate);
			qFilter.and("mainstatusdate", "<=",
					WorkBenchExecuteHelper.getStartOrEndDate(mainStatusDate, true));
		}

		// 从状态
		DynamicObject secondaryStatus = (DynamicObject) model.getValue("qry_secondarystatus");
		if (secondaryStatus != null) {
			qFilter.and("secondarystatus", "=", secondaryStatus.getPkValue());
		}

		// 从状态日期（从状态更新完成日期）
		Date secondStatusDate = (Date) model.getValue("qry_secondstatusdate");
		if (secondStatusDate != null) {
			qFilter.and("secondstatusdate", ">=", secondStatusDate);
			qFilter.and("secondstatusdate", "<=", WorkBenchExecuteHelper.getStartOrEndDate(secondStatusDate, true));
		}

		// 拟制时间
		Date createTime = (Date) model.getValue("qry_createtime");
		if (createTime != null) {
			qFilter.and("createtime", ">=", createTime);
			qFilter.and("createtime", "<=",
					WorkBenchExecuteHelper.getStartOrEndDate(createTime, true));
		}

		// 返回常用过滤条件+普通过滤条件
		List<QFilter> commonQFilter = getCommonQFilter();
		// Common-filter conditions come first, then the combined base filter; all are passed
		// together as the query's filter array.
		commonQFilter.add(qFilter);

		return commonQFilter.toArray(new QFilter[0]);
	}

	/**
	 * 常用过滤器
	 * 
	 * @return 过滤集合信息
	 */
	private List<QFilter> getCommonQFilter() {

		List<QFilter> qFilters = new ArrayList<>();
		IDataModel model = this.getModel();
		// filtervalue holds the serialized CRCondition returned by the common-filter modal. It is
		// cleared by propertyChanged when the user empties the visible commonfilter text.
		String filterJSON = (String) model.getValue("filtervalue");
		if (filterJSON != null && !"".equals(filterJSON)) {
			// The condition is rebuilt into QFilters against upm_masterfile metadata, so field
			// names inside it must exist on that entity.
			CRCondition condition = SerializationUtils.fromJsonString(filterJSON, CRCondition.class);
			FilterCondition filterCondition = condition.getFilterCondition();
			FilterBuilder fb = new FilterBuilder(
					EntityMetadataCache.getDataEntityType("upm_masterfile"), filterCondition);
			fb.buildFilter();

			qFilters = fb.getQFilters();
		}

		return qFilters;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change in the set is read; that is enough for the single-value
		// commonfilter field.
		Object newValue = e.getChangeSet()[0].getNewValue();

		switch (key) {
		// 常用过滤条件监听
		case "commonfilter":
			String value = (String) newValue;
			// Clearing the displayed filter text also drops the stored JSON; otherwise
			// getCommonQFilter would keep applying a filter the user can no longer see.
			if (value == null || "".equals(value)) {
				this.getModel().setValue("filtervalue", null);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {

		String clickKey = ((Control) evt.getSource()).getKey();

		// 执行动作
		if (EXEOP.equals(clickKey)) {

			// An action must be picked first; the notification ends the click without touching the
			// grid.
			DynamicObject action = (DynamicObject) this.getModel().getValue("action");
			if (action == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择动作", "UpmWorkbenchPlugin_0",
						"scmc-upm-form", new Object[0]));
				return;
			}

			// Actions numbered CRE1 and TIRS skip the whole selected-row branch below.
			String number = action.getString("number");
			// 1.动作编码为拟制，走下方单独逻辑
			// 2.动作编码为创建废弃单，走下方单独逻辑
			if (!"CRE1".equals(number) && !"TIRS".equals(number)) {

				EntryGrid control = this.getControl("entry");
				// 取选中行数据
				int[] selectRows = control.getSelectRows();
				// Every remaining path needs at least one selected row, and get(0) below depends
				// on this check.
				if (selectRows.length <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UpmWorkbenchPlugin_4",
							"scmc-upm-form", new Object[0]));
					return;
				}

				// 动作id
				Long actionId = (Long) action.getPkValue();
				// 查询执行动作类型
				DynamicObject bizOpService = WorkBenchExecuteHelper.getBizOpService(actionId);
				// The action's service configuration decides the dispatch; without it nothing can
				// run.
				if (bizOpService == null) {
					this.getView().showTipNotification(ResManager.loadKDString("该动作不存在动作服务配置。", "UpmWorkbenchPlugin_11",
							"scmc-upm-form", new Object[0]));
					return;
				}

				String actionType = bizOpService.getString("actiontype");
				// 是否异步
				boolean isAsync = bizOpService.getBoolean("isasync");
				// Master files are taken in selection order, so the "first" master used by the
				// single-bill paths is the first selected row.
				List<DynamicObject> masterFiles = listMasterFileBySelectRow(selectRows);

				DynamicObject firstMasterFile = masterFiles.get(0);
				List<Long> masterFileIds = masterFiles.stream().map(file -> file.getLong("id"))
						.collect(Collectors.toList());
				// 获取主档对应的来源单据信息
				Map<DynamicObject, Optional<DynamicObject>> masterFileToSrcBillMap
						= UpmActionHelper.getMasterFileToSrcBillMap(masterFileIds);

				// Type PRINT prints source bills and, on success, also runs the action's services.
				// Type LOAD only opens existing bills. Type CERBILL, when not async, generates a
				// bill. All others push or open a form.
				if ("PRINT".equals(actionType)) {

					Map<String, Object> exeResultInfoObj = WorkBenchExecuteHelper.getPrintActionParameter(actionId);

					// The printing work runs inside a required transaction. Failures mark it for
					// rollback, and finally closes it on every exit, including the early return
					// below.
					TXHandle tx = TX.required(UpmWorkbenchPlugin.class.getName());
					try {
						// 打印动作
						PrintActionModel.ExeResultInfo exeResultInfoPrint = (PrintActionModel.ExeResultInfo) exeResultInfoObj.get("PRINT");
						// If no PRINT entry is configured, the click ends silently; the finally
						// block still closes the transaction.
						if (exeResultInfoPrint == null) {
							return;
						}

						// 获取主档对应的单据id信息
						Pair<Set<Long>, Set<String>> billPair = getMasterFileBillPair(
								new ArrayList<>(masterFileToSrcBillMap.values()));
						// Ids and numbers are de-duplicated. For example, masters A and B tracing
						// to bill 10 and master C with no bill give ids {10} and one bill number.
						Set<Long> billIds = billPair.getValue0();
						Set<String> billNos = billPair.getValue1();

						// With no source bill at all, nothing is printed and the user is told
						// which source object is missing.
						if (!billIds.isEmpty()) {
							// 调用平台打印接口完成打印
							Map<String, Object> result = exePrintAction(exeResultInfoPrint, billIds);
							String success = (String) result.get("success");
							// Service execution, refresh and preview happen only after a
							// successful print; a failed print reports expmsg and runs no
							// services.
							if (TRUE.equals(success)) {

								List<Object[]> masterFileParameter = new ArrayList<>(16);
								// 业务操作服务
								PrintActionModel.ExeResultInfo exeResultInfoService = (PrintActionModel.ExeResultInfo) exeResultInfoObj.get("SERVICE");
								List<Map<String, Object>> parameterList = new ArrayList<>(16);
								// Each selected master gets one parameter map with its number. In
								// the example above, A and B get move-track entries for bill 10
								// and C gets an empty map.
								if (exeResultInfoService != null) {

									for (Map.Entry<DynamicObject, Optional<DynamicObject>> entry : masterFileToSrcBillMap.entrySet()) {

										Map<String, Object> parameter = new HashMap<>(16);
										DynamicObject masterFile = entry.getKey();
										Optional<DynamicObject> billInfoOptional = entry.getValue();

										parameter.put("number", masterFile.getString("number"));

										// 移动轨迹
										Map<String, Object> moveTrackParameter = new HashMap<>(16);
										if (billInfoOptional.isPresent()) {
											DynamicObject billInfo = billInfoOptional.get();
											moveTrackParameter.put("billid", billInfo.getLong("id"));
											moveTrackParameter.put("billtype",
													billInfo.getDataEntityType().getName());
											moveTrackParameter.put("billno",
													billInfo.getString("billno"));
										}
										parameter.put("upm_movetrack", moveTrackParameter);

										parameterList.add(parameter);
									}
								}

								// The master-file service entry is added only when at least one
								// parameter map was built, i.e. when a SERVICE entry exists.
								if (parameterList.size() > 0) {
									masterFileParameter.add(new Object[] { "upm_masterfile",
											actionId, parameterList });
								}

								List<PrintActionModel.ExeResultInfo> exeResultInfoList = (List<PrintActionModel.ExeResultInfo>) exeResultInfoObj.get("BIZOP");
								// One entry is added per BIZOP result, and each carries the same
								// bill id and bill number lists gathered above.
								if (exeResultInfoList.size() > 0) {
									for (PrintActionModel.ExeResultInfo info : exeResultInfoList) {

										// 单据id
										List<Long> bizBillIdList = new ArrayList<>(16);
										bizBillIdList.addAll(billIds);

										// 单据编号
										List<String> bizBillNoList = new ArrayList<>(16);
										bizBillNoList.addAll(billNos);

										Map<String, Object> opParameter = new HashMap<>(16);
										opParameter.put("id", bizBillIdList);
										opParameter.put("billno", bizBillNoList);
										masterFileParameter.add(new Object[] { opParameter });
									}
								}

								// The grid is re-queried before preview so rows reflect state
								// changes made by the executed services.
								WorkBenchExecuteHelper.execute(masterFileIds, actionId, masterFileParameter);
								// 刷新工作主页面
								refreshWorkBench();

								// 调用打印预览接口进行打印预览
								WorkBenchExecuteHelper.preview(this.getView(), this.getView(), result.get("taskid"),
										(List<PrtAttach.AttachDetail>) result.get("attachdetaillist"));

							} else {

								String expmsg = (String) result.get("expmsg");
								this.getView()
										.showTipNotification(ResManager.loadKDString("执行打印动作异常:", "UpmWorkbenchPlugin_5",
												"scmc-upm-form", new Object[0]) + expmsg);
							}
						} else {

							// This message names the configured source object so the user can see
							// which trace was expected.
							String srcObjName = exeResultInfoPrint.getSrcObjName();
							String msg = String.format(
									ResManager.loadKDString("选中的主档不存在%s的轨迹，不能执行打印操作。", "UpmWorkbenchPlugin_8", "scmc-upm-form",
											new Object[0]),
									srcObjName);
							this.getView().showTipNotification(msg);
						}
					} catch (Exception exp) {

						this.getView()
								.showTipNotification(ResManager.loadKDString("执行打印动作异常:", "UpmWorkbenchPlugin_5",
										"scmc-upm-form", new Object[0]) + exp.getMessage());
						// The error is shown and logged; the rollback mark undoes work joined to
						// this transaction.
						tx.markRollback();
						logger.error("执行打印动作出现了异常:{}", Arrays.toString(exp.getStackTrace()));
					} finally {
						if (tx != null) {
							tx.close();
						}
					}
                } else if ("LOAD".equals(actionType)) {
					// 动作类型为加载，则只查询业务单据，不触发动作
                    if (!isMultipleBill(new ArrayList<>(masterFileToSrcBillMap.values()))) {
						// One distinct bill, or none, opens a single bill form found from the
						// first master's move track. For example, two masters both tracing to bill
						// 10 count as one. Two or more distinct bills open a filtered list
						// instead.
						queryAndOpenBill(action, firstMasterFile.getLong("id"));
                    } else {
						queryAndOpenBill(action, new ArrayList<>(masterFileToSrcBillMap.values()));
					}
                } else if ("CERBILL".equals(actionType) && !isAsync) {

					// Only the first selected master is used to generate the bill, even when
					// several rows are selected.
					generateAndOpenBill(action, firstMasterFile.getLong("id"));

				} else {
					// Actions configured for the push page push from the first master. Otherwise
					// the enabled action form configuration chooses a modal page.
					if (ActionFormCfgHelper.isOpenPushPage(actionId)) {
						pushAndOpenBill(action, firstMasterFile.getLong("id"));
					} else {
						// Only an enabled configuration linked to this action is used; a disabled
						// one leads to the notification below.
						QFilter formQfilter = new QFilter("masteraction", "=", action.getPkValue());
						formQfilter.and("enable", "=", Boolean.TRUE);
						DynamicObject actionFormCfgDym = BusinessDataServiceHelper
								.loadSingleFromCache("upm_actionformcfg", "formtype,otherformid", formQfilter.toArray());
						if (null != actionFormCfgDym) {
							String formType = actionFormCfgDym.getString("formtype");
							DynamicObject otherformid = actionFormCfgDym.getDynamicObject("otherformid");
							// Form type "other_form" takes the form id from the referenced
							// otherformid record; any other type value is used directly as the
							// form id.
							String formid = "other_form".equals(formType) ? otherformid.getString("number") : formType;
							// 展示简单动作页面
							showSimpleActionPage(action, formid, EXEOP);
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("动作界面配置不存在或已禁用。",
									"UpmActionFormTplPlugin_0", "scmc-upm-form", new Object[0]));
						}
					}
				}
            }
		}

		// 常用过滤符号
		if ("commonfilter".equals(clickKey)) {
			Object filterExpress = this.getModel().getValue("filtervalue");
			showCommonFilterView(filterExpress, "upm_masterfile", COMMONFILTERSYMBOL);
		}
	}

	/**
	 * 下推生成目标单据并打开
	 * @param action 动作
	 * @param masterId 主档id
	 */
	private void pushAndOpenBill(DynamicObject action, long masterId) {

		// The push helper both creates and saves the target bill; a null result means nothing was
		// created and a notification is shown instead.
		Long actionId = (Long) action.getPkValue();
		DynamicObject targetBill = PushServiceHelper.pushAndSave(masterId, actionId);
		if (targetBill == null) {
			this.getView().showTipNotification(
					String.format(
							ResManager.loadKDString("%s动作没有来源实体。", "UpmWorkbenchPlugin_9", "scmc-upm-form", new Object[0]),
							action.getString("name")));
			return;
		}

		// The saved bill's own entity name is used as the form id, so the opened tab matches
		// whatever entity the push produced.
		String entityType = targetBill.getDataEntityType().getName();
		long billId = (Long) targetBill.getPkValue();
		showBizBillForm(entityType, billId);
	}

	/**
	 * 生成动作对应的业务单据并打开
	 *
	 * @param action 动作
	 * @param masterId 主档id
	 */
	private void generateAndOpenBill(DynamicObject action, long masterId) {

		// 动作id
		long actionId = action.getLong("id");
		// 目标实体
		DynamicObject targetEntity = CreateBizBillHelper.getTargetEntity(actionId);
		if (targetEntity == null) {
			this.getView().showTipNotification(
					String.format(
							ResManager.loadKDString("%s动作没有来源实体。", "UpmWorkbenchPlugin_9", "scmc-upm-form", new Object[0]),
							action.getString("name")));
			return;
		}

		// 动作对应的创建表单配置
		DynamicObject cfgDym = CreateBizBillHelper.getActionFormCfg(actionId);
		// 创建一个封装动作跳转表单配置内容的类
		MasterActionFormCfg actionFormCfg = MasterActionFormCfg.createInstance(cfgDym);
		// 编号
		String formId = targetEntity.getString("number");
		// 生成单据
		long billId = CreateBizBillHelper.generateBill(formId, actionFormCfg, masterId);
		// 展示生成的单据
		showBizBillForm(formId, billId);
	}

	/**
	 * 查询动作目标实体中主档对应的单据并打开
	 *
	 * @param action 动作
	 * @param masterId 主档id
	 */
	private void queryAndOpenBill(DynamicObject action, long masterId) {

		// The target entity's number is the form used to look up the move-track bill.
		DynamicObject targetEntity = CreateBizBillHelper.getTargetEntity(action.getLong("id"));
		if (targetEntity == null) {
			this.getView().showTipNotification(
					String.format(
							ResManager.loadKDString("%s动作没有来源实体。", "UpmWorkbenchPlugin_9", "scmc-upm-form", new Object[0])
							, action.getString("name")));
			return;
		}

		String formId = targetEntity.getString("number");
		// 动作生成的单据信息
		Map<String, Object> moveTrackBillId = WorkBenchExecuteHelper.getMoveTrackBillId(formId, masterId);
		// 生成单据的单据id
		String billIdValue = (String) moveTrackBillId.get("billid");
		// The helper returns the bill id as a string; a missing entry becomes null and ends with a
		// notification rather than a parse error.
		Long billId = billIdValue == null ? null : Long.valueOf(billIdValue);
		if (billId == null) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("选中的主档不存在%s的轨迹。", "UpmWorkbenchPlugin_10", "scmc-upm-form",
							new Object[0]), targetEntity.getString("name")));
			return;
		}

		showBizBillForm(formId, billId);
	}

	/**
	 * 调用平台打印接口
	 * 
	 * @param info 结果信息
	 * @param bizBillId 需要打印的业务单据Id
	 * 
	 * @return 结果信息
	 */
	private Map<String, Object> exePrintAction(PrintActionModel.ExeResultInfo info, Long bizBillId) {

		// This variant prints a single bill id. The result map uses the same keys as the set
		// variant: success, taskid and attachdetaillist, or expmsg on failure.
		Map<String, Object> resultMap = new HashMap<>(16);
		try {

			// The print work is built in pdf format and bound to this view's page id.
			PrintWork work = WorkBenchExecuteHelper.getPrintWork(info.getPrintLang(), "pdf", this.getView().getPageId());
			List<PrintTask> printTaskList = new ArrayList<>(16);
			PrintTask printTask = WorkBenchExecuteHelper.getPrintTask(info.getSrcObj(), info.getPrintTemplate());
			List<Object> bizBillIdList = new ArrayList<>(16);
			bizBillIdList.add(bizBillId);

			printTask.setPkIds(bizBillIdList);
			printTaskList.add(printTask);
			work.setTaskList(printTaskList);

			PrtAttach prtAttach = WorkBenchExecuteHelper.doPrint(work);
			String taskId = prtAttach.getTaskId();
			List<PrtAttach.AttachDetail> attachDetailList = prtAttach.getAttachDetail();
			resultMap.put("success", TRUE);
			resultMap.put("taskid", taskId);
			resultMap.put("attachdetaillist", attachDetailList);
		} catch (Exception exp) {
			// Errors are caught and returned as success "false", so callers must check the map
			// rather than expect an exception.
			logger.error("调用平台打印接口时出现了问题:{}", exp.getMessage().concat(Arrays.toString(exp.getStackTrace())));
			resultMap.put("success", "false");
			resultMap.put("expmsg", exp.getMessage());
		}
		return resultMap;
	}

	/**
	 * 展示动态实体对应的业务单据表单
	 * 
	 * @param formId 表单id
	 * @param pkId 单据主键
	 */
	private void showBizBillForm(String formId, long pkId) {

		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setPkId(pkId);
		billShowParameter.setFormId(formId);
		// The bill opens in a new main tab, leaving the workbench tab in place.
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * 展示常用过滤条件页面
	 * 
	 * @param filterExpress 过滤表达式
	 * @param filterEntity 过滤实体
	 * @param commonfiltersymbol 回调符号
	 */
	private void showCommonFilterView(Object filterExpress, String filterEntity, String commonfiltersymbol) {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msbd_commonfilter");
		// The current filter JSON is passed as "formula" so the modal opens with the existing
		// condition for editing.
		showParameter.getCustomParams().put("formula", filterExpress);
		showParameter.getCustomParams().put("entitynumber", filterEntity);
		// The callback tag routes the modal's returned condition to the COMMONFILTERSYMBOL branch
		// of closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, commonfiltersymbol));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 展示简单动作页面
	 * 
	 * @param action
	 * @param formId
	 */
	private void showSimpleActionPage(DynamicObject action, String formId, String closeBackSymbol) {

		EntryGrid control = this.getControl("entry");
		int[] selectRows = control.getSelectRows();

		DynamicObject masterFile = null;
		// The form gets only the first selected row's master as masterfileid. All selected ids go
		// separately through setMultipleParameter.
		if (selectRows.length != 0) {
			int selectRow = selectRows[0];
			masterFile = (DynamicObject) this.getModel().getValue("masterfile", selectRow);
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCloseCallBack(new CloseCallBack(this, closeBackSymbol));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id lets the opened form know which action to run; its caption below is the
		// action name.
		showParameter.setCustomParam("actionid", action.getPkValue());
		if (masterFile != null) {
			showParameter.setCustomParam("masterfileid", masterFile.getPkValue());
		}
		// 设置是否多选
		setMultipleParameter(showParameter);

		showParameter.setCaption(action.getString("name"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 刷新工作台
	 */
	private void refreshWorkBench() {

		// The grid is re-queried first and the action cleared afterwards, so the user must pick an
		// action again for the refreshed rows.
		queryAndShowData();
		this.getModel().setValue("action", null);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Success is only reported when the action form returns exactly "true"; any other value
		// leaves the grid as it is.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// 执行实例动作后返回
		if (EXEOP.equals(actionId)) {
			String result = (String) evt.getReturnData();
			if (TRUE.equals(result)) {
				refreshWorkBench();
				this.getView().showSuccessNotification(ResManager.loadKDString("执行操作成功", "UpmWorkbenchPlugin_3",
						"scmc-upm-form", new Object[0]));
			}
		}

		// 常用过滤条件符号
		if (COMMONFILTERSYMBOL.equals(actionId)) {
			// An empty return means the filter modal was cancelled, leaving the current filter
			// untouched.
			String conditionJson = (String) evt.getReturnData();
			if (StringUtils.isNotEmpty(conditionJson)) {
				CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
				String exprTran = condition.getExprDesc();
				// The JSON is stored for querying, and the condition's expression description is
				// shown as the readable filter text.
				this.getModel().setValue("filtervalue", conditionJson);
				this.getModel().setValue("commonfilter", exprTran);
			}
		}
	}

	/**
	 * 获取动作对应生成单据信息
	 *
	 * @param formId 动作关联的表单
	 * @return 动作生成单据信息
	 */
	private Map<String, Object> getMoveTrackBillId(String formId) {

		// Requires at least one selected row; selectRows[0] is read without a length check.
		EntryGrid control = this.getControl("entry");
		int[] selectRows = control.getSelectRows();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
		DynamicObject row = entryEntity.get(selectRows[0]);
		DynamicObject masterFile = row.getDynamicObject("masterfile");
		return WorkBenchExecuteHelper.getMoveTrackBillId(formId, (Long) masterFile.getPkValue());
	}

	/**
	 * 选择实例动作，选择框过滤
	 * 
	 * @param e
	 */
	private void beforeSelectAction(BeforeF7SelectEvent e) {

		// With no row selected, only the CRE1 action can be chosen.
		EntryGrid control = this.getControl("entry");
		int[] selectRows = control.getSelectRows();
		if (selectRows.length <= 0) {
			List<String> numberList = new ArrayList<>(16);
			// 如果没有选中UPM主档信息，则只支持拟制动作
			Collections.addAll(numberList, "CRE1");
			QFilter filter = new QFilter("number", "in", numberList);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
			return;
		}

		// 选中的UPM主档行
		List<UpmStateField> stateFields = MasterRelationHelper.listUpmStateField(selectRows,
				this.getModel().getEntryEntity("entry"));

		// 根据选中行的状态字段获取匹配的动作
		Set<Long> matchedActionId = MasterRelationHelper.listMatchedActionId(stateFields);
		// 过滤可用的动作，允许执行的可用动作
		QFilter filter = new QFilter("id", "in", matchedActionId);

		// 获取当前登录人所有的有效角色
		List<Long> userRoleList = RoleDataIsolationHelper.getUserRoleList();
		// 取所有角色对应的动作
		List<Long> roleActionList = RoleDataIsolationHelper.getRoleActionList(userRoleList);
		// The final filter is the intersection of the state-matched actions and the actions
		// allowed for the user's roles.
		QFilter roleActionQFilter = new QFilter("id", "in", roleActionList);
		filter.and(roleActionQFilter);

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(filter);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Opens the clicked row's master file read-only in a new main tab.
		int selectRow = evt.getRowIndex();
		// Rows without a master file ignore the link click.
		DynamicObject masterFile = (DynamicObject) this.getModel().getValue("masterfile", selectRow);
		if (masterFile != null) {
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("upm_masterfile");
			fsp.setStatus(OperationStatus.VIEW);
			fsp.setPkId(masterFile.getPkValue());
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(fsp);
		}
	}

	/**
	 * 执行动作回调页面判断是否支持多选数据
	 *
	 * @param showParameter 回调页面表单参数信息
	 */
	private void setMultipleParameter(FormShowParameter showParameter) {

		EntryGrid control = this.getControl("entry");
		int[] selectRows = control.getSelectRows();

		List<Long> masterFileIds = new ArrayList<>(16);
		// 1=多选，0=单选
		showParameter.getCustomParams().put("multiple", selectRows.length > 1 ? "1" : "0");

		DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
		for (int rowIndex : selectRows) {
			DynamicObject entryRow = entry.get(rowIndex);
			masterFileIds.add(entryRow.getLong("masterfile.id"));
		}
		showParameter.getCustomParams().put("masterFileIds", masterFileIds);
	}

	/**
	 * 获取当前选中的所有主档实例
	 *
	 * @param selectRows 选中行
	 * @return 主档实例信息
	 */
	private List<DynamicObject> listMasterFileBySelectRow(int[] selectRows) {

		// Entries follow the order of the selected row indexes.
		List<DynamicObject> masterFiles = new ArrayList<>(16);
		for (int selectRow : selectRows) {
			// 主档实例
			masterFiles.add((DynamicObject) this.getModel().getValue("masterfile", selectRow));
		}
		return masterFiles;
	}

	/**
	 * 调用平台打印接口
	 * 
	 * @param info 结果信息
	 * @param bizBillIds 需要打印的业务单据Id
	 * @return 结果信息
	 */
	private Map<String, Object> exePrintAction(PrintActionModel.ExeResultInfo info, Set<Long> bizBillIds) {

		Map<String, Object> resultMap = new HashMap<>(16);
		try {

			PrintWork work = WorkBenchExecuteHelper.getPrintWork(info.getPrintLang(), "pdf", this.getView().getPageId());
			List<PrintTask> printTaskList = new ArrayList<>(16);
			PrintTask printTask = WorkBenchExecuteHelper.getPrintTask(info.getSrcObj(), info.getPrintTemplate());
			List<Object> bizBillIdList = new ArrayList<>(16);
			// All bill ids go into one print task, so they are printed with a single template and
			// language.
			bizBillIdList.addAll(bizBillIds);

			printTask.setPkIds(bizBillIdList);
			printTaskList.add(printTask);
			work.setTaskList(printTaskList);

			PrtAttach prtAttach = WorkBenchExecuteHelper.doPrint(work);
			String taskId = prtAttach.getTaskId();
			List<PrtAttach.AttachDetail> attachDetailList = prtAttach.getAttachDetail();
			resultMap.put("success", TRUE);
			resultMap.put("taskid", taskId);
			resultMap.put("attachdetaillist", attachDetailList);
		} catch (Exception exp) {
			logger.error("调用平台打印接口时出现了问题:{}", exp.getMessage().concat(Arrays.toString(exp.getStackTrace())));
			resultMap.put("success", "false");
			resultMap.put("expmsg", exp.getMessage());
		}
		return resultMap;
	}

	/**
	 * 获取主档文件对应的单据信息
	 * @param bills
	 * @return
	 */
    private Pair<Set<Long>, Set<String>> getMasterFileBillPair(List<Optional<DynamicObject>> bills) {

		Set<Long> billIds = new HashSet<>(16);
		Set<String> billNos = new HashSet<>(16);
		for (Optional<DynamicObject> billOptional : bills) {
			// Masters without a source bill are skipped, so the sets may be empty even when rows
			// were selected.
			if (!billOptional.isPresent()) {
				continue;
			}

			DynamicObject bill = billOptional.get();
			billIds.add(bill.getLong("id"));
			billNos.add(bill.getString("billno"));
		}

		return new Pair<>(billIds, billNos);
	}

	/**
	 * 同一个动作生成的业务单据允许为多个，以列表展示
	 * @param action
	 * @param bills
	 */
	private void queryAndOpenBill(DynamicObject action, List<Optional<DynamicObject>> bills) {

		// 动作对应的目标实体
		DynamicObject targetEntity = CreateBizBillHelper.getTargetEntity(action.getLong("id"));
		if (targetEntity == null) {
			this.getView().showTipNotification(
					String.format(
							ResManager.loadKDString("%s动作没有来源实体。", "UpmWorkbenchPlugin_9", "scmc-upm-form", new Object[0]),
							action.getString("name")));
			return;
		}

		// 编号
		String entityNumber = targetEntity.getString("number");
		Set<Long> billIds = new HashSet<>(16);
		for (Optional<DynamicObject> bill : bills) {
			// Null or empty entries are skipped, and the set removes bills shared by several
			// masters.
			if (ObjectUtils.isEmpty(bill) || !bill.isPresent()) {
				continue;
			}

			billIds.add(bill.get().getLong("id"));
		}
		// If no selected master has a bill of the target entity, the user is notified instead of
		// getting an empty list.
		if (ObjectUtils.isEmpty(billIds)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("选中的主档不存在%s的轨迹。", "UpmWorkbenchPlugin_10", "scmc-upm-form", new Object[0]),
					targetEntity.getString("name")));
			return;
		}

		showBizListForm(entityNumber, billIds);
	}

	/**
	 * 展示列表展示生成单据
	 * @param entityNumber
	 * @param billIds
	 */
	private void showBizListForm(String entityNumber, Set<Long> billIds) {

		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(entityNumber);

		ListFilterParameter filterParameter = new ListFilterParameter();
		// The list shows only the collected bill ids of the target entity.
		filterParameter.setFilter(new QFilter("id", "in", billIds));
		parameter.setListFilterParameter(filterParameter);

		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}

	/**
	 * 业务单据是否为多个，过滤空值，从而获得具体id集合大小
	 *
	 * @param bills
	 * @return
	 */
	private boolean isMultipleBill(ArrayList<Optional<DynamicObject>> bills) {

		// Only distinct ids of present bills are counted. For example, bills 10, 10 and 12 give
		// two ids, so the result is true.
		Set<Long> billIds = bills.stream().filter(Optional::isPresent)
				.map(option -> option.get().getLong("id"))
				.collect(Collectors.toSet());

		return billIds.size() > 1;
	}
}
