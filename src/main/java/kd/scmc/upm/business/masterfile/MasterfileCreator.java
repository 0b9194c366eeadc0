/*
 * Creates masterfile records from a batch of operation maps, each holding "number", "material" and
 * "org"; in validation mode it only checks them. handle first calls prepareHeadData, which loads
 * the existing numbers, the materials under piece management and the material-org to relation
 * mapping. For each operation it then works out the statuses from the relation, validates, and
 * builds a masterfile object and a movement-track object that share pre-generated ids. Outside
 * validation mode the first error throws KDBizException before anything is saved. The result map
 * holds "success" as Y or N and "errmsg" keyed by number.
 */
package kd.scmc.upm.business.masterfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.upm.common.consts.UpmMasterActionServiceConst;

//主档创建
public class MasterfileCreator extends MasterfileAbstractHandler {
	
	private Set<String> existsNumbers; //已经存在的主档编码
	/**
	 * Keyed by primary key and looked up with the Long material id from each operation.
	 */
	private Map<Object, DynamicObject> materialsPieces; //含有效的单件管理的物料
	/**
	 * Keys join material id and org id with a dot, for example "1001.2002", and map to the enabled
	 * relation id.
	 */
	private Map<String, Long> materialRels; //物料对应的动作矩阵关系
	
	MasterfileCreator(Long actionId, List<Map<String, Object>> masterfileOpes) {
		super(actionId, masterfileOpes);
	}
	
	MasterfileCreator(Long actionId, List<Map<String, Object>> masterfileOpes, boolean validMode) {
		super(actionId, masterfileOpes, validMode);
	}
	
	//处理主档操作
	@Override
	public Map<String, Object> handle() {
		prepareHeadData();
		
		Map<String, Object> result = new HashMap<String, Object>(2);
		Map<String, String> allErrMsgs = new HashMap<String, String>(size);
		List<DynamicObject> masterFileDyns = new ArrayList<DynamicObject>(size);
		long[] masterIds = new long[0];
		List<DynamicObject> trackDyns = new ArrayList<DynamicObject>(size);
		long[] trackIds = new long[0];
		if (!validMode) {
			// Ids are generated only when records will be saved. Index i of each array belongs to
			// operation i, so the masterfile and its track can reference each other.
			masterIds = DB.genLongIds("t_upm_masterfile", size);
			trackIds = DB.genLongIds("t_upm_movetrack", size);
		}
		
		for (int i = 0; i < size; i++) {
			Map<String, Object> masterfileOpe = masterfileOpes.get(i);
			String number = (String) masterfileOpe.get("number");
			Long materialId = (Long) masterfileOpe.get("material");
			Long orgId = (Long) masterfileOpe.get("org");
			
			StringBuilder materialRelKeyBuilder = new StringBuilder();
			materialRelKeyBuilder.append(materialId).append('.').append(orgId);
			String materialRelKey = materialRelKeyBuilder.toString();
			// 0L marks that no enabled relation exists for this material-org pair;
			// getEntryRelattrs and validEntry both test for it.
			Long relationId = materialRels.getOrDefault(materialRelKey, 0L);
			
			Map<String, Long> newstatusMap = new HashMap<String, Long>(masterstatusProps.size());
			Map<String, Object> relattrMap = new HashMap<String, Object>(2); //[当前关系] 非动作状态属性值
			getEntryRelattrs(number, relationId, newstatusMap, relattrMap);
			
			String errMsg = validEntry(number, materialId, relationId, newstatusMap);
			
			// An empty or blank message means the operation passed every check.
			if (!StringUtils.isBlank(errMsg)) {
				allErrMsgs.put(number, errMsg);
				if (!validMode) {
					// 非校验模式下，有错误直接抛出
					throw new KDBizException(errMsg);
				}
			} else if (!validMode) {
				long masterId = masterIds[i];
				long trackId = trackIds[i];
				DynamicObject masterFileDyn = buildMasterFileDyn(masterId, trackId, relationId, masterfileOpe, newstatusMap, relattrMap);
				masterFileDyns.add(masterFileDyn);
				DynamicObject trackDyn = buildTrackDyn(masterId, trackId, masterfileOpe, newstatusMap, relattrMap);
				trackDyns.add(trackDyn);
			}
		}
		
		// In validation mode every operation is checked, and a single error makes the whole result
		// "N".
		if (allErrMsgs.isEmpty()) {
			if (!validMode) {
				SaveServiceHelper.save(masterFileDyns.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(trackDyns.toArray(new DynamicObject[0])); //提交执行
			}
			result.put("success", "Y");
		} else {
			result.put("success", "N");
		}
		
		result.put("errmsg", allErrMsgs);
		return result;
	}
	
	private void prepareHeadData() {
		List<String> numbers = new ArrayList<String>(size);
		List<Long> materialIds = new ArrayList<Long>(size);
		List<Long> orgIds = new ArrayList<Long>(size);
		
		for (Map<String, Object> masterfileOpe : masterfileOpes) {
			// 整理参数
			String number = (String) masterfileOpe.get("number");
			Long materialId = (Long) masterfileOpe.get("material");
			Long orgId = (Long) masterfileOpe.get("org");
			numbers.add(number);
			materialIds.add(materialId);
			orgIds.add(orgId);
		}
		
		// 获取已经存在的主档编码
		existsNumbers = MasterfileHelper.getExistsNumbers(numbers);
		
		// 获取具有单件管理的物料
		materialsPieces = BusinessDataServiceHelper.loadFromCache("bd_material", 
				new QFilter("id", "in", materialIds)
				.and("piecemanage", "=", Boolean.TRUE).toArray());
		
		// 找出物料对应的动作矩阵关系
		materialRels = new HashMap<String, Long>(size);
		// Material and org are filtered as separate lists, so pairs mixing one operation's
		// material with another's org can also load; the exact-pair key used in handle picks the
		// right one.
		try (DataSet materialRelsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "upm_materialrelation", 
				"material,org,masterrelation", 
				new QFilter("material", "in", materialIds)
				.and("org", "in", orgIds)
				.and("enable", "=", Boolean.TRUE).toArray(), "")) {
			for (Row row : materialRelsDataSet) {
				StringBuilder materialRelKeyBuilder = new StringBuilder();
				materialRelKeyBuilder.append(row.getLong("material")).append('.').append(row.getLong("org"));
				materialRels.put(materialRelKeyBuilder.toString(), row.getLong("masterrelation"));
			}
		}
	}
	
	//获取当前关系
	private void getEntryRelattrs(String number, Long relationId, 
			Map<String, Long> newstatusMap, Map<String, Object> otherattrMap) {
		
		// 未关联矩阵关系时不处理，否则按默认状态找出各状态属性对应的当前关系
		if (relationId.equals(0L)) {
			// With no relation both maps stay empty, which validEntry then reports.
			return;
		}
		
		// Each status field's default status for this number is taken as the old status and passed
		// to putEntryRelattrMap, which fills the new status and other relation attribute maps.
		for (String statusfield : masterstatusProps) {
			Long oldstatus = getDefaultStatus(number, statusfield);
			putEntryRelattrMap(relationId, statusfield, oldstatus, newstatusMap, otherattrMap);
		}
	}
	
	//验证入参
	private String validEntry(String number, Long materialId, Long relationId, Map<String, Long> newstatusMap) {
		// The checks are not exclusive, so one number can get several messages joined into one
		// string.
		StringBuilder errMsgBuilder = new StringBuilder();
		// 主档编码不能重复
		if (existsNumbers.contains(number)) {
			errMsgBuilder.append(String.format(ResManager.loadKDString("主档编码%s已经存在。", "MasterfileCreator_0", "scmc-upm-form"), number));
		}
		// 物料必须启用单件管理
		if (!materialsPieces.containsKey(materialId)) {
			errMsgBuilder.append(ResManager.loadKDString("物料未启用单件管理。", "MasterfileCreator_1", "scmc-upm-form"));
		}
		// 物料和组织必须对应某个矩阵关系
		if (relationId.equals(0L)) {
			errMsgBuilder.append(ResManager.loadKDString("物料未关联动作状态矩阵。", "MasterfileCreator_2", "scmc-upm-form"));
		} else if (newstatusMap.isEmpty()) {
			errMsgBuilder.append(String.format(ResManager.loadKDString("%s未配置初始状态和动作对应的矩阵关系。", "MasterfileCreator_3", "scmc-upm-form"), number));
		}
		return errMsgBuilder.toString();
	}
	
	/**
	 * Both id and masterid are the generated masterId, and finaltrack points to the track built
	 * with the same trackId. The record starts in status "C", enabled, with both status dates set
	 * to now.
	 */
	private DynamicObject buildMasterFileDyn(Long masterId, Long trackId, Long relationId,
			Map<String, Object> masterfileOpe, Map<String, Long> newstatusMap, Map<String, Object> relattrMap) {
		String number = (String) masterfileOpe.get("number");
		Long materialId = (Long) masterfileOpe.get("material");
		Long orgId = (Long) masterfileOpe.get("org");
		
		DynamicObject masterFileDyn = BusinessDataServiceHelper.newDynamicObject("upm_masterfile");
		// 默认参数
		masterFileDyn.set("id", masterId);
		masterFileDyn.set("masterid", masterId);
		masterFileDyn.set("number", number);
		// 主档类型
		masterFileDyn.set("masterfiletype", UpmMasterActionServiceConst.DEFAULT_MASTERFILETYPEID);
		masterFileDyn.set("material", materialId);
		masterFileDyn.set("org", orgId);
		masterFileDyn.set("masterrelation", relationId);
		masterFileDyn.set("finaltrack", trackId);
		// 默认C状态
		masterFileDyn.set("status", "C");
		masterFileDyn.set("enable", "1");
		masterFileDyn.set("creator", RequestContext.get().getCurrUserId());
		Date now = new Date();
		masterFileDyn.set("mainstatusdate", now);
		masterFileDyn.set("secondstatusdate", now);
		// 设置状态字段取值
		for (String statusfield : masterstatusProps) {
			// Status fields that the relation did not resolve fall back to the default status for
			// this number.
			Long newstatus = newstatusMap.getOrDefault(statusfield, getDefaultStatus(number, statusfield));
			masterFileDyn.set(statusfield, newstatus);
		}
		// 设置当前关系的关系字段取值
		for (Map.Entry<String, Object> relattrEntry : relattrMap.entrySet()) {
			String relattr = relattrEntry.getKey();
			Object relval = relattrEntry.getValue();
			masterFileDyn.set(relattr, relval);
		}
		// 设置自定义字段取值
		@SuppressWarnings("unchecked")
		Map<String, Object> masterfileParamMap = (Map<String, Object>) masterfileOpe.getOrDefault("upm_masterfile", Collections.emptyMap());
		for (Map.Entry<String, Object> masterfileParam : masterfileParamMap.entrySet()) {
			String paramKey = masterfileParam.getKey();
			// Custom values under the "upm_masterfile" key are applied only to known masterfile
			// properties that are neither status fields nor fixed fields, so callers cannot
			// overwrite statuses or fixed fields.
			if (!masterstatusProps.contains(paramKey) && !UpmMasterActionServiceConst.MASTERFILE_FIXFIELD.contains(paramKey) && masterProps.containsKey(paramKey)) {
				Object paramValue = masterfileParam.getValue();
				masterFileDyn.set(paramKey, paramValue);
			}
		}
		return masterFileDyn;
	}

}
