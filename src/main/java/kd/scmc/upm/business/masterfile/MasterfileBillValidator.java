/*
 * Checks the source-bill entry rows configured for one masterfile action before that action runs.
 * It gets the rows in one of two ways: by querying the bill type for the given ids, or by
 * flattening a single in-memory bill object into rows of the same shape. It then rejects rows with
 * a repeated masterfile number or a missing material or organization. The remaining rows go to
 * MasterfileHelper.handleAction in separate create and update batches. Every error is sent to the
 * ValidateInfoLogger with its bill id, entry type and row seq, and hasHandleBillMap records which
 * bill ids were already processed for each entry type.
 */
package kd.scmc.upm.business.masterfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.business.MasterfileBillConfigHelper;

//主档单据校验
public class MasterfileBillValidator {
	
	/**
	 * Set to true only by the single-object constructor; rows are then built from billObj rather
	 * than read from the database.
	 */
	private boolean dynamicObjectMode = false; //是否为动态模式
	
	private DynamicObject cfg; //当前执行的动作配置
	private List<Long> billIds; //待处理单据
	/**
	 * Shared with the caller and updated in place by validateExec, so validators that run later
	 * for the same entry type skip ids already recorded here.
	 */
	private Map<String, Set<Long>> hasHandleBillMap; //已处理单据映射
	private DynamicObject billObj; //单据对象，动态模式使用
	private ValidateInfoLogger validateInfo; //校验信息记录器
	
	private Long actionId; //动作id
	private String billtype; //来源单据类型
	private MainEntityType mainEntityType; //单据主实体类型
	private String entrytype; //来源单据分录类型
	private String entrypath; //分录对应的实体路径
	private String entrypathId; //分录id对应的实体路径
	private Boolean iscreate; //是否允许新建
	private String seqcol; //序列字段
	private String upmnumcol; //主档编码字段
	private String materialcol; //物料字段
	private String materialmastercol; //物料主档字段
	private String orgcol; //组织字段
	
	public static MasterfileBillValidator build(DynamicObject cfg, List<Long> billIds, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		return new MasterfileBillValidator(cfg, billIds, hasHandleBillMap, validateInfo);
	}
	
	public static MasterfileBillValidator buildBySingleDynamicObject(DynamicObject cfg, DynamicObject billObj, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		return new MasterfileBillValidator(cfg, billObj, hasHandleBillMap, validateInfo);
	}
	
	private MasterfileBillValidator(DynamicObject cfg, List<Long> billIds, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		this.cfg = cfg;
		this.billIds = billIds;
		this.hasHandleBillMap = hasHandleBillMap;
		this.validateInfo = validateInfo;
		initValidator();
	}
	
	private MasterfileBillValidator(DynamicObject cfg, DynamicObject billObj, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		this.cfg = cfg;
		// The bill's primary key is cast to Long, so billIds always holds exactly this one id.
		this.billIds = Collections.singletonList((Long) billObj.getPkValue());
		this.hasHandleBillMap = hasHandleBillMap;
		this.validateInfo = validateInfo;
		this.dynamicObjectMode = true;
		this.billObj = billObj;
		initValidator();
	}
	
	/**
	 * Both constructors call this last, because every later method reads the paths it derives. For
	 * example, an entry path "entry" gives entrypathId "entry.id" and seqcol "entry.seq".
	 * materialmastercol is set only when a material column is configured, and later code checks
	 * materialcol before using it.
	 */
	private void initValidator() {		
		actionId = cfg.getDynamicObject("action").getLong("id");
		iscreate = cfg.getBoolean("iscreate");
		
		billtype = cfg.getDynamicObject("srcbillobj").getString("number");
		mainEntityType = EntityMetadataCache.getDataEntityType(billtype);
		entrytype = cfg.getString("srcbillentry");
		
		entrypath = MasterfileBillConfigHelper.getEntryPath(mainEntityType, entrytype);
		entrypathId = entrypath + ".id";
		seqcol = entrypath + ".seq";
		upmnumcol = cfg.getString("upmnumberfield");
		
		materialcol = MasterfileBillConfigHelper.getMaterialCol(cfg);
		if (materialcol != null) {
			materialmastercol = materialcol + ".masterid";
		}
		
		orgcol = MasterfileBillConfigHelper.getOrgCol(cfg);
	}
	
	//执行校验
	public void validateExec() {
		
		// 过滤掉已经处理过的单据
		Set<Long> hasHandleBillIds = hasHandleBillMap.getOrDefault(entrytype, new HashSet<>(billIds.size()));
		// Only ids not yet recorded for this entry type stay in the set; if every id was handled
		// before, the method returns without any query.
		Set<Long> handleBillIds = new HashSet<>(billIds);
		handleBillIds.removeAll(hasHandleBillIds);
		if (handleBillIds.isEmpty()) {
			return;
		}
		
		String billSelectProps = buildBillSelectProps();
		
		//查询或构造满足条件的单据
		DynamicObjectCollection billentries = null;
		if (dynamicObjectMode) {
			// In this mode the rows come from billObj itself, so neither the id filter nor the
			// configured bill filter from buildBillFilter is used.
			billentries = buildBillentriesFromSingleDynamicObj(billSelectProps);
		} else {
			QFilter filter = buildBillFilter(handleBillIds);
			billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
		}
		Map<String, DynamicObject> billentriesMap = new HashMap<String, DynamicObject>(billentries.size());
		
		//重复及必填校验
		if (billentries != null && billentries.size() > 0) {
			// Rows are checked in order, and the first clean row for a number claims it. For
			// example, numbers A, A, B flag the second A as a duplicate. A row with any error
			// stays out of billentriesMap and is not sent to the action service, but its bill id
			// is still marked as handled.
			for (DynamicObject billentry : billentries) {
				boolean validerr = false;
				Long billId = billentry.getLong("id");
				String upmnum = billentry.getString(upmnumcol);
				
				if (billentriesMap.containsKey(upmnum)) {
					validateInfo.putBillEntryInfo(billId, entrytype, billentry.getInt(seqcol), String.format(ResManager.loadKDString("主档编码%s重复。", "MasterfileBillValidator_0", "scmc-upm-form"), upmnum));
					validerr = true;
				}
				if (materialcol != null) {
					Long material = billentry.getLong(materialmastercol);
					if (material == null || material.equals(0L)) {
						validateInfo.putBillEntryInfo(billId, entrytype, billentry.getInt(seqcol), ResManager.loadKDString("单据配置中对应的物料字段不能为空。", "MasterfileBillValidator_1", "scmc-upm-form"));
						validerr = true;
					}
				}
				// Organization is required only when creation is allowed, since only create
				// parameters carry the org.
				if (iscreate) {
					Long org = billentry.getLong(orgcol);
					if (org == null || org.equals(0L)) {
						validateInfo.putBillEntryInfo(billId, entrytype, billentry.getInt(seqcol), ResManager.loadKDString("单据配置中对应的组织字段不能为空。", "MasterfileBillValidator_2", "scmc-upm-form"));
						validerr = true;
					}
				}
				
				if (!validerr) {
					billentriesMap.put(upmnum, billentry);
				}
				hasHandleBillIds.add(billId);
			}
			// A set taken from the map was already changed in place; only a newly made set has to
			// be stored.
			if (!hasHandleBillMap.containsKey(entrytype)) {
				hasHandleBillMap.put(entrytype, hasHandleBillIds);
			}
		}
		
		//找不到符合条件的单据
		if (billentriesMap.isEmpty()) {
			return;
		}
		
		//记录分录名称
		EntityType entrytypeObj = mainEntityType.getAllEntities().get(entrytype);
		if (entrytypeObj != null) {
			String entryName = entrytypeObj.getDisplayName().getLocaleValue();
			validateInfo.putEntryDisplayName(entrytype, entryName);
		}
		
		//查询存在的主档编码
		Set<String> existsNumbers = Collections.emptySet();
		// Existing numbers are looked up only when creation is allowed; otherwise the set stays
		// empty and every row goes to the update batch.
		if (iscreate) {
			existsNumbers = MasterfileHelper.getExistsNumbers(new ArrayList<>(billentriesMap.keySet()));
		}
		//构建参数
		List<Map<String, Object>> createParams = new ArrayList<>(billentriesMap.size());
		List<Map<String, Object>> updateParams = new ArrayList<>(billentriesMap.size());
		// Each valid row becomes a parameter map keyed "number", plus "material" when configured.
		// For example, with creation allowed and existing numbers {A}, rows A and B give A as an
		// update and B as a create with its org.
		for (Map.Entry<String, DynamicObject> billentryEntry : billentriesMap.entrySet()) {
			String upmnum = billentryEntry.getKey();
			DynamicObject billentry = billentryEntry.getValue();
			Map<String, Object> param = new HashMap<String, Object>(3);
			param.put("number", upmnum);
			if (materialcol != null) {
				Long material = billentry.getLong(materialmastercol);
				param.put("material", material);
			}
			if (!existsNumbers.contains(upmnum) && iscreate) {
				Long org = billentry.getLong(orgcol);
				param.put("org", org);
				createParams.add(param);
			} else {
				updateParams.add(param);
			}
		}
		//调用动作服务校验
		if (!createParams.isEmpty()) {
			callValidService(createParams, true, billentriesMap);
		}
		if (!updateParams.isEmpty()) {
			callValidService(updateParams, false, billentriesMap);
		}
	}
	
	//构建来源单据选择属性
	private String buildBillSelectProps() {
		// The column list has the form "id,entry.id,entry.seq,<number>,<material>.masterid,<org>".
		// fillDynamicValToBillentries sets the same names, so both modes yield rows of the same
		// shape.
		StringBuilder selectPropsBuilder = new StringBuilder("id");
		selectPropsBuilder.append(',').append(entrypathId).append(',').append(seqcol);
		selectPropsBuilder.append(',').append(upmnumcol);
		if (materialcol != null) {
			selectPropsBuilder.append(',').append(materialmastercol);
		}
		if (iscreate) {
			selectPropsBuilder.append(',').append(orgcol);
		}
		return selectPropsBuilder.toString();
	}
	
	//构建来源单据条件
	private QFilter buildBillFilter(Set<Long> billIds) {
		// Keeps only unhandled ids whose masterfile number is neither null nor empty, and adds the
		// user filter parsed from the configuration when there is one.
		QFilter filter = new QFilter("id", "in", billIds);
		
		//增加过滤条件：主档编码不为空
		filter.and(upmnumcol, "is not null", null);
		filter.and(upmnumcol, "!=", "");
		
		//解析用户设置条件
		QFilter cfgFilter = MasterfileBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
		if (cfgFilter != null) {
			filter.and(cfgFilter);
		}
		return filter;
	}
	
	//以空查询结果为模板，由单据对象构造分录数据
	private DynamicObjectCollection buildBillentriesFromSingleDynamicObj(String billSelectProps) {
		// The id filter of -1 is expected to match no bill; only the row type of the empty result
		// is used, so that addNew creates rows with the selected columns.
		DynamicObjectCollection billentries = QueryServiceHelper.query(billtype, billSelectProps, new QFilter("id", "=", -1).toArray());
		
		// A one-node entry path walks the top-level entry; a two-node path walks each entry's
		// sub-entries and makes one row per sub-entry.
		String[] entrypathNodes = entrypath.split("\\.");
		if (entrypathNodes.length == 1) {
			for (DynamicObject entryObj : billObj.getDynamicObjectCollection(entrytype)) {
				fillDynamicValToBillentries(billentries, billObj, entryObj, null);
			}
		} else {
			for (DynamicObject entryObj : billObj.getDynamicObjectCollection(entrypathNodes[0])) {
				for (DynamicObject subentryObj : entryObj.getDynamicObjectCollection(entrypathNodes[1])) {
					fillDynamicValToBillentries(billentries, billObj, entryObj, subentryObj);
				}
			}
		}
		return billentries;
	}
	
	/**
	 * Adds a row only when the masterfile number is a non-blank string, matching the non-empty
	 * filter used in query mode. It then copies the bill id, entry id, seq, number, material
	 * master id and org into the named columns.
	 */
	private void fillDynamicValToBillentries(DynamicObjectCollection billentries, 
			DynamicObject billObj, DynamicObject entryObj, DynamicObject subentryObj) {
		
		//获取主档编码值，空值过滤
		Object upmnumObj = getDynamicVal(billObj, entryObj, subentryObj, upmnumcol, true);
		if (upmnumObj != null) {
			String upmnum = (String) upmnumObj;
			if (StringUtils.isNotBlank(upmnum)) {
				DynamicObject billentry = billentries.addNew();
				
				billentry.set("id", billObj.get("id")); //单据id
				billentry.set(entrypathId, getDynamicVal(billObj, entryObj, subentryObj, entrypathId, true)); //分录id
				billentry.set(seqcol, getDynamicVal(billObj, entryObj, subentryObj, seqcol, true)); //分录行号
				billentry.set(upmnumcol, getDynamicVal(billObj, entryObj, subentryObj, upmnumcol, true)); //主档编码
				if (materialcol != null) {
					//物料主档空值处理
					Object materialObj = getDynamicVal(billObj, entryObj, subentryObj, materialcol, false);
					if (materialObj != null) {
						DynamicObject material = (DynamicObject) materialObj;
						// The material reference is read whole rather than as an id because its
						// masterid reference is needed. A missing material is stored as 0L so that
						// the empty-material check in validateExec reports it.
						billentry.set(materialmastercol, material.getDynamicObject("masterid").getLong("id")); //物料主档
					} else {
						billentry.set(materialmastercol, 0L); //物料主档
					}
				}
				if (iscreate) {
					billentry.set(orgcol, getDynamicVal(billObj, entryObj, subentryObj, orgcol, true)); //组织
				}
			}
		}
	}
	
	/**
	 * The number of dot-separated nodes picks the source object, and only the last node is read
	 * from it. "billno" reads billObj, "entry.qty" reads entryObj.qty, and "entry.sub.x" reads
	 * subentryObj.x. Paths with more than three nodes give null. When getDynamicObjectId is true,
	 * a referenced object is returned as its Long id.
	 */
	private static Object getDynamicVal(DynamicObject billObj, DynamicObject entryObj, DynamicObject subentryObj, String attrpath, boolean getDynamicObjectId) {
		String[] attrpathNodes = attrpath.split("\\.");
		Object dynamicVal = null;
		switch (attrpathNodes.length) {
		case 1:
			dynamicVal = billObj.get(attrpathNodes[0]);
			break;
		case 2:
			dynamicVal = entryObj.get(attrpathNodes[1]);
			break;
		case 3:
			dynamicVal = subentryObj.get(attrpathNodes[2]);
			break;
		default:
			dynamicVal = null;
			break;
		}
		if (dynamicVal == null) {
			return null;
		}
		if (dynamicVal instanceof DynamicObject && getDynamicObjectId) {
			return ((DynamicObject) dynamicVal).getLong("id");
		}
		return dynamicVal;
	}
	
	/**
	 * Calls handleAction for "upm_masterfile" with the batch and create flag. When "success" is
	 * "N", each error keyed by masterfile number is mapped back through billentriesMap to its bill
	 * id and row seq before logging.
	 */
	private void callValidService(List<Map<String, Object>> params, boolean createflag, Map<String, DynamicObject> billentriesMap) {
		Map<String, Object> validResult = MasterfileHelper.handleAction(
				"upm_masterfile", actionId, params, createflag, true);
		String validFlag = (String) validResult.get("success");
		if ("N".equals(validFlag)) {
			@SuppressWarnings("unchecked")
			Map<String, String> allErrMsgs = (Map<String, String>) validResult.get("errmsg");
			for (Map.Entry<String, String> errMsgEntry : allErrMsgs.entrySet()) {
				String upmnum = errMsgEntry.getKey();
				String errMsg = errMsgEntry.getValue();
				DynamicObject billentry = billentriesMap.get(upmnum);
				validateInfo.putBillEntryInfo(billentry.getLong("id"), entrytype, billentry.getInt(seqcol), errMsg);
			}
		}
	}

}
