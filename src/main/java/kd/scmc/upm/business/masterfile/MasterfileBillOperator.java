/*
 * Turns the entry rows of source bills into master-file action requests according to one reference
 * configuration. The constructor reads the configuration into column paths and field mappings;
 * operateExec then skips bills already recorded for the configured entry in the shared
 * hasHandleBillMap, queries the remaining entry rows that carry a UPM number, builds one parameter
 * map per row and sends create and update batches to MasterfileHelper.handleAction. Handled bill
 * ids are written back into the shared map so a later run for the same entry skips them.
 */
package kd.scmc.upm.business.masterfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.business.MasterfileBillConfigHelper;

/**
 * @Description 根据单据生成或更新主档的处理明细
 */
public class MasterfileBillOperator {

	/**
	 * 引用配置
	 */
	private DynamicObject cfg;

	/**
	 * 单据ID
	 */
	private List<Long> billIds;

	/**
	 * map[分录实体,[单据ID]]
	 */
	private Map<String, Set<Long>> hasHandleBillMap;

	/**
	 * 操作
	 */
	private String operate;

	/**
	 * 动作
	 */
	private Long actionId;

	/**
	 * 单据类型
	 */
	private String billtype;

	/**
	 * 主实体类型
	 */
	private MainEntityType mainEntityType;

	/**
	 * 处理的分录实体
	 */
	private String entrytype;

	/**
	 * 分录路径
	 */
	private String entrypath;

	/**
	 * 分录ID字段路径
	 */
	private String entrypathId;

	/**
	 * 是否新建记录
	 */
	private Boolean iscreate;

	/**
	 * 行号字段
	 */
	private String seqcol;

	/**
	 * UPM编号字段
	 */
	private String upmnumcol;

	/**
	 * 物料字段
	 */
	private String materialcol;

	/**
	 * 物料masterid字段
	 */
	private String materialmastercol;

	/**
	 * 组织字段
	 */
	private String orgcol;

	/**
	 * 主档生成规则字段映射
	 */
	private LinkedHashMap<String, String> mainfMaps;

	/**
	 * 主档轨迹生成规则字段映射
	 */
	private LinkedHashMap<String, String> trackMaps;
	/**
	 * 主档生成规则默认值映射
	 */
	private HashMap<String, String> mainfDefvalMaps;

	/**
	 * 主档轨迹生成规则默认值映射
	 */
	private HashMap<String, String> trackDefvalMaps;

	/**
	 * hasHandleBillMap belongs to the caller and is read and changed by operateExec; the
	 * configuration is read at once, so one without an action or source bill object fails here
	 * with NullPointerException.
	 */
	public MasterfileBillOperator(DynamicObject cfg, String operate, List<Long> billIds,
			Map<String, Set<Long>> hasHandleBillMap) {

		this.cfg = cfg;
		this.operate = operate;
		this.billIds = billIds;
		this.hasHandleBillMap = hasHandleBillMap;

		initOperator();
	}


	/**
	 * 初始化配置
	 */
	private void initOperator() {
		/* 单据配置-动作ID */
		this.actionId = this.cfg.getDynamicObject("action").getLong("id");

		/* 单据配置-是否新建标识 */
		this.iscreate = this.cfg.getBoolean("iscreate");

		/* 单据配置-源单单据实体 */
		this.billtype = this.cfg.getDynamicObject("srcbillobj")
				.getString("number");
		this.mainEntityType = EntityMetadataCache.getDataEntityType(this.billtype);

		/* 单据配置-源单单据实体分录 */
		this.entrytype = this.cfg.getString("srcbillentry");
		this.entrypath = MasterfileBillConfigHelper.getEntryPath(this.mainEntityType, this.entrytype);

		// Columns are addressed through the entry path, e.g. a path of billentry gives
		// billentry.id and billentry.seq.
		this.entrypathId = this.entrypath + ".id";
		this.seqcol = this.entrypath + ".seq";

		/* 单据配置-UPM编号字段 */
		this.upmnumcol = this.cfg.getString("upmnumberfield");

		/* 单据配置-物料字段 */
		this.materialcol = MasterfileBillConfigHelper.getMaterialCol(this.cfg);
		// materialmastercol stays null when the configuration yields no material column.
		if(this.materialcol != null){
			this.materialmastercol = this.materialcol + ".masterid";
		}

		/* 单据配置-组织字段 */
		this.orgcol = MasterfileBillConfigHelper.getOrgCol(this.cfg);

		/* 单据配置-主档生成规则 */
		this.mainfMaps = MasterfileBillConfigHelper.getMainfMaps(this.cfg, "A");/* A:来源字段 */
		/* 单据配置-主档轨迹生成规则 */
		this.trackMaps = MasterfileBillConfigHelper.getTrackMaps(this.cfg, "A");
		/* 单据配置-主档生成规则-默认值 */
		this.mainfDefvalMaps = MasterfileBillConfigHelper.getMainfMaps(this.cfg, "B");/* B:默认值 */
		/* 单据配置-主档轨迹生成规则-默认值 */
		this.trackDefvalMaps = MasterfileBillConfigHelper.getTrackMaps(this.cfg, "B");
	}


	/**
	 * 根据单据ID和规则过滤条件构造过滤条件
	 * @return 过滤条件
	 */
	private QFilter buildBillFilter(Set<Long> billIds) {
		// Rows qualify only when their bill id is among the given ones and the UPM number is
		// neither null nor empty; the parsed configuration filter is added with AND when it is not
		// null.
		QFilter filter = new QFilter("id", "in", billIds);

		filter.and(this.upmnumcol, "is not null", null);
		filter.and(this.upmnumcol, "!=", "");

		QFilter cfgFilter = MasterfileBillConfigHelper.parseBillFilter(this.cfg.getString("billfilter"), this.billtype);

		if(cfgFilter != null){
			filter.and(cfgFilter);
		}

		return filter;
	}

	private String buildBillSelectProps(){
		// The list always starts with id and the entry id; other columns go through a set, so one
		// read by several mappings, e.g. billentry.qty mapped to two target fields, is selected
		// once, and their order is not fixed.
		StringBuilder selectPropsBuilder = new StringBuilder("id");
		selectPropsBuilder.append(',').append(this.entrypathId);

		Set<String> selectSourceCols = new HashSet<>(this.mainfMaps.size() + this.trackMaps.size() + 4);

		selectSourceCols.add(this.seqcol);
		selectSourceCols.add(this.upmnumcol);

		// Material and organization columns are read only when creation is configured, because
		// only create requests carry them.
		if (this.iscreate) {
			selectSourceCols.add(this.materialmastercol);
			selectSourceCols.add(this.orgcol);
		}

		if(this.mainfMaps.size() > 0) {
			selectSourceCols.addAll(this.mainfMaps.values());
		}
		if(this.trackMaps.size() > 0) {
			selectSourceCols.addAll(this.trackMaps.values());
		}

		selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
		return selectPropsBuilder.toString();
	}

	public void operateExec(){
		// With no record yet for this entry type a new set is used and stored only once rows are
		// found; an existing set is changed in place.
		Set<Long> hasHandleBillIds = this.hasHandleBillMap.getOrDefault(this.entrytype, new HashSet<>(this.billIds.size()));
		/* 未处理的单据ID */
		Set<Long> handleBillIds = new HashSet<>(this.billIds);
		// Bill ids already handled for this entry type are removed and duplicates in billIds
		// collapse; if nothing remains, no query is made.
		handleBillIds.removeAll(hasHandleBillIds);

		if(handleBillIds.isEmpty()) {
			return;
		}

		QFilter filter = buildBillFilter(handleBillIds);
		String billSelectProps = buildBillSelectProps();

		DynamicObjectCollection billentries = QueryServiceHelper.query(this.billtype, billSelectProps, filter.toArray());

		if (billentries != null && billentries.size() > 0) {
			Set<String> existsNumbers = Collections.emptySet();
			/* 仅处理单据分录新建的情况获取被占用的主档 */
			if (this.iscreate) {
				// Numbers already in use are looked up only for create configurations; otherwise
				// existsNumbers stays empty and every row goes to the update list.
				List<String> allNumbers = new ArrayList<>(billentries.size());
				for (DynamicObject billentry : billentries) {
					String number = billentry.getString(this.upmnumcol);
					allNumbers.add(number);
				}

				existsNumbers = MasterfileHelper.getExistsNumbers(allNumbers);
			}

			List<Map<String, Object>> createParams = new ArrayList<>(billentries.size());
			List<Map<String, Object>> updateParams = new ArrayList<>(billentries.size());

			for (DynamicObject billentry : billentries) {

				Long billId = billentry.getLong("id");
				Long entryId = billentry.getLong(this.entrypathId);

				// Bills are marked as handled as soon as a row is read, before any action call
				// runs.
				hasHandleBillIds.add(billId);

				String number = billentry.getString(this.upmnumcol);
				Map<String, Object> param = new HashMap<>(5);
				param.put("number", number);

				if(!this.mainfMaps.isEmpty() || !this.mainfDefvalMaps.isEmpty()){
					Map<String, Object> upmMasterAttrs = new HashMap<>(this.mainfMaps.size() + this.mainfDefvalMaps.size());

					// Defaults are applied after source values, so a target field present in both
					// mappings ends with the default, or with null for a blank default.
					buildParamFromSrcbillMap(upmMasterAttrs, this.mainfMaps, billentry);
					buildParamFromDefvalMap(upmMasterAttrs, this.mainfDefvalMaps);

					param.put("upm_masterfile", upmMasterAttrs);
				}

				// The five bill reference keys are written first, so a mapped or default field of
				// the same name replaces them.
				Map<String, Object> upmTrackAttrs = new HashMap<>(5 + this.trackMaps.size() + this.trackDefvalMaps.size());

				upmTrackAttrs.put("billtype", this.billtype);
				upmTrackAttrs.put("billid", billId);
				upmTrackAttrs.put("billentrytype", this.entrytype);
				upmTrackAttrs.put("billentryid", entryId);
				upmTrackAttrs.put("operate", this.operate);
				buildParamFromSrcbillMap(upmTrackAttrs, this.trackMaps, billentry);
				buildParamFromDefvalMap(upmTrackAttrs, this.trackDefvalMaps);

				param.put("upm_movetrack", upmTrackAttrs);

				// A row becomes a create request only when creation is configured and its number
				// is not already in use; only then does it carry the material master id and
				// organization.
				if (!existsNumbers.contains(number) && this.iscreate) {
					Long material = billentry.getLong(this.materialmastercol);
					Long org = billentry.getLong(this.orgcol);
					param.put("material", material);
					param.put("org", org);

					createParams.add(param);

				} else {
					updateParams.add(param);

				}

			}

			// Creates are sent before updates, each batch in a single call, with the flag true for
			// the create batch and false for the update batch.
			if (!createParams.isEmpty()) {
				MasterfileHelper.handleAction("upm_masterfile", actionId, createParams, true, false);
			}

			if (!updateParams.isEmpty()) {
				MasterfileHelper.handleAction("upm_masterfile", actionId, updateParams, false, false);
			}

			// 只有不包含的情况才放入
			if (!this.hasHandleBillMap.containsKey(this.entrytype)) {
				this.hasHandleBillMap.put(this.entrytype, hasHandleBillIds);
			}
		}

	}

	private void buildParamFromSrcbillMap(Map<String, Object> paramAttrs, Map<String, String> cfgMap, DynamicObject billentry){
		for(Map.Entry<String,String> cfgEntry : cfgMap.entrySet()){
			String targetCol = cfgEntry.getKey();
			String sourceCol = cfgEntry.getValue();

			// Values are copied as read from the row and keyed by the target field, so an empty
			// source column gives a null value.
			paramAttrs.put(targetCol, billentry.get(sourceCol));
		}
	}

	private void buildParamFromDefvalMap(Map<String, Object> paramAttrs, Map<String, String> cfgMap){
		for(Map.Entry<String,String> cfgEntry : cfgMap.entrySet()){
			String targetCol = cfgEntry.getKey();
			String defval = cfgEntry.getValue();

			// A blank default becomes null, so the target key is still written, with null, rather
			// than left out.
			if(StringUtils.isBlank(defval)){
				defval = null;
			}

			paramAttrs.put(targetCol, defval);
		}
	}

}
