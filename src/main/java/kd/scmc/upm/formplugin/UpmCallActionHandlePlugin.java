/*
 * Lets a user run a master-file action on one master file, or exercise the bill-operation
 * configuration for one bill. Picking a master file clears the chosen action, and the action F7
 * list is filtered by that master file's main status, secondary status and master relation.
 * Picking a bill type clears the bill number and operation and rebuilds the operation dropdown
 * from enabled upm_billconf rows for that form. The execaction button runs the action on the
 * master file by its number. The other three buttons turn the bill number into an id, match bill
 * configurations, and then show the matches, run validation, or run handling.
 */
package kd.scmc.upm.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.business.MasterRelationHelper;
import kd.scmc.upm.business.MasterfileBillConfigHelper;
import kd.scmc.upm.business.masterfile.MasterfileHelper;
import kd.scmc.upm.common.util.FormUtil;

/**
 * @Description java调主档动作时的动作处理插件
 *
 */
public class UpmCallActionHandlePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Field and button keys. OPERATE also names the operation field read from upm_billconf rows.
	 */
	private static final String MASTERFILE = "masterfile";

	private static final String ACTION = "action";

	private static final String EXECACTION = "execaction";

	private static final String BILLTYPE = "billtype";

	private static final String BILLNO = "billno";

	private static final String OPERATE = "operate";

	private static final String CHECKCFG = "checkcfg";

	private static final String BILLOPEVALID = "billopevalid";

	private static final String BILLOPEEXEC = "billopeexec";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Only the action field gets an F7 listener, so beforeF7Select narrows just that list; the
		// four buttons below are routed through click.
		FormUtil.addF7Listener(this, ACTION);
		this.addClickListeners(EXECACTION, CHECKCFG, BILLOPEVALID, BILLOPEEXEC);
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent e) {
		final String key = e.getProperty().getName();
		switch (key) {
			case ACTION:
				// 主档动作
				this.beforeSelectAction(e);
				break;
			 default:
		}
	}

	/**
	 * @Description 过滤主档动作
	 * @param e
	 */
	private void beforeSelectAction(final BeforeF7SelectEvent e) {
		final IDataModel model = this.getModel();
		final DynamicObject masterfile = (DynamicObject)model.getValue(MASTERFILE);
		// With no master file chosen, the list opens with its own filter unchanged.
		if (masterfile != null) {
			// 获取参数
			final DynamicObject mainStatus = masterfile.getDynamicObject("mainstatus");// 主状态
			final DynamicObject secondaryStatus = masterfile.getDynamicObject("secondarystatus");// 二级状态
			final DynamicObject masterRelation = masterfile.getDynamicObject("masterrelation");// 主档关系
			// 创建动作过滤参数集合
			final Map<String, Object> masterStatusParam = new HashMap<>(16);
			// The master file must carry main status, secondary status and relation, since all
			// three are dereferenced directly.
			masterStatusParam.put("mainstatus", mainStatus.getPkValue());
			masterStatusParam.put("secondarystatus", secondaryStatus.getPkValue());
			final Long relationId = (Long)masterRelation.getPkValue();
			// The filter depends on the status pair and the relation id, and setFilter below
			// replaces the list's filter rather than adding to it.
			final QFilter filter = MasterRelationHelper.getActionFilter(masterStatusParam, relationId);
			// 按照条件过滤数据
			final ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String key = e.getProperty().getName();
		switch (key) {
			case MASTERFILE:
				// 单据主档
				this.clearAction();
				break;
			case BILLTYPE:
				// 单据标识
				this.changeBillType(e);
				break;
			default:
		}
	}

	/**
	 * @Description 清除动作相关值
	 */
	private void clearAction() {
		final IDataModel model = this.getModel();
		model.setValue(ACTION, null);
	}

	/**
	 * @Description 改变单据标识相关行为
	 * @param e
	 */
	private void changeBillType(final PropertyChangedArgs e) {
		final IDataModel model = this.getModel();
		// 清空单据编号和单据操作值
		model.setValue(BILLNO, null);
		model.setValue(OPERATE, null);
		// 单据标识有值
		final DynamicObject billtype = (DynamicObject)e.getChangeSet()[0].getNewValue();
		if (billtype == null) {
			return;
		}
		// 加载单据配置所存在的单据操作
		final String formid = billtype.getString("number");
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(formid);
		// Only enabled configurations whose source bill equals this form number are loaded, with
		// just the operation field; the set collapses duplicate operation keys.
		final Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("upm_billconf",
				OPERATE, new QFilter("srcbillobj", "=", formid).and("enable", "=", true).toArray());
		final Set<String> cfgOpes = new HashSet<>(cfgs.size());
		for (final DynamicObject cfg : cfgs.values()) {
			final String cfgOpe = cfg.getString(OPERATE);
			cfgOpes.add(cfgOpe);
		}
		// 获取单据对应的所有单据操作
		final List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityType.getName());
		final List<ComboItem> operationItems = new ArrayList<>(10);
		// 获取处理操作下拉框
		final ComboEdit operateEdit = this.getView().getControl(OPERATE);
		// Keeps metadata order and only operations that some configuration names; if metadata has
		// save, submit and audit but configs list only audit, the dropdown shows only audit.
		for (final Map<String, Object> op : ops) {
			// 获取操作编码
			final String opKey = (String)op.get("key");
			// 若编码非配置所存在的单据操作，则过滤
			if (!cfgOpes.contains(opKey)) {
				continue;
			}
			// 其他则放入单据操作集合
			operationItems.add(new ComboItem(LocaleString.fromMap((Map<String, String>)op.get("name")), opKey));
		}
		// 给下拉框重新设置集合数据
		operateEdit.setComboItems(operationItems);
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final String key = ((Control)evt.getSource()).getKey();
		switch (key) {
			case EXECACTION:
				// 执行动作
				this.execAction();
				break;
			case CHECKCFG:
			case BILLOPEVALID:
			case BILLOPEEXEC:
				// 单据操作
				this.billope(key);
				break;
			default:
		}
	}

	/**
	 * @Description 执行动作
	 */
	private void execAction() {
		// 获取单据主档及动作
		final IDataModel model = this.getModel();
		final DynamicObject masterfile = (DynamicObject)model.getValue(MASTERFILE);
		final DynamicObject action = (DynamicObject)model.getValue(ACTION);
		// Both values are required before the action can run.
		if (masterfile == null || action == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("单件主档和动作不能为空。", "UpmCallActionHandlePlugin_1", "scmc-upm-form"));
			return;
		}
		// 执行动作
		final String number = masterfile.getString("number");
		final Long actionId = action.getLong("id");

		// handleAction gets one update map keyed by the master file number; the two false flags
		// are passed as they are.
		final Map<String, Object> param = Collections.singletonMap("number", number);
		final List<Map<String, Object>> updateParams = Collections.singletonList(param);
		MasterfileHelper.handleAction("upm_masterfile", actionId, updateParams, false, false);
		// The success message and the clearing of the action only happen after handleAction
		// returns, so an exception leaves the action selected.
		this.getView().showSuccessNotification(
				ResManager.loadKDString("执行操作成功。", "UpmCallActionHandlePlugin_0", "scmc-upm-form"));
		// 清空动作
		model.setValue(ACTION, null);
	}

	/**
	 * @Description 根据单据操作配置，生成相应的校验异常信息
	 * @param key
	 */
	private void billope(final String key) {
		// 获取页面数据
		final IDataModel model = this.getModel();
		final DynamicObject billtypeObj = (DynamicObject)model.getValue(BILLTYPE);
		if (billtypeObj == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("单据标识不能为空。", "UpmCallActionHandlePlugin_7", "scmc-upm-form"));
			return;
		}
		// The bill type's number doubles as the entity id for the queries and services below.
		final String billtype = billtypeObj.getString("number");
		final String billno = (String)model.getValue(BILLNO);
		final String operate = (String)model.getValue(OPERATE);
		if (StringUtils.isBlank(billno) || StringUtils.isBlank(operate)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("单据编号和单据操作不能为空。", "UpmCallActionHandlePlugin_6", "scmc-upm-form"));
			return;
		}
		// 根据单据编号获取单据ID
		final List<Object> billids = QueryServiceHelper.queryPrimaryKeys(billtype,
				new QFilter("billno", "=", billno).toArray(), null, 1);
		// The query is limited to one key, so when several bills share a number only the first
		// returned is used.
		if (billids.isEmpty()) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("单据编号不存在。", "UpmCallActionHandlePlugin_5", "scmc-upm-form"));
			return;
		}
		// 根据单据ID和单据操作获取匹配的单据配置
		final Long billid = (Long)billids.get(0);
		// Map key is an entry identifier; value is the set of configuration numbers matched for
		// this bill.
		final Map<String, Set<String>> billCfgsMap = getBillCfgsMatchMap(billtype, operate, billid);
		// 规则不存在时的提示
		if (billCfgsMap.isEmpty()) {
			// An empty match is reported as an error here even though the message says real
			// execution would skip it silently.
			this.getView().showErrorNotification(
					ResManager.loadKDString("没有匹配的单据配置，实际执行过程中将跳过处理，不会报错。", "UpmCallActionHandlePlugin_2", "scmc-upm-form"));
			return;
		}
		// 根据操作类型进行相应的处理
		switch (key) {
			// 单据配置校验
			case CHECKCFG:
				// 按分录标识进行规则提示
				final StringBuilder matchMsg = new StringBuilder();
				for (final Map.Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
					// 获取分录标识
					final String ident = billCfgsEntry.getKey();
					// Only the first dot-separated part of the identifier is shown; "a.b" is shown
					// as "a".
					final String[] identArray = ident.split("\\.");
					final String entrykey = identArray[0];
					// 获取单据配置编号集合
					final Set<String> cfgSet = billCfgsEntry.getValue();
					// 构造提示信息
					matchMsg.append(ResManager.loadKDString("分录标识", "UpmCallActionHandlePlugin_8", "scmc-upm-form"))
							.append(entrykey).append(':').append(ResManager.loadKDString("配置编码", "UpmCallActionHandlePlugin_9", "scmc-upm-form"))
							.append(cfgSet.toString()).append('.');
				}
				this.getView().showSuccessNotification(matchMsg.toString());
				break;
			// 根据单据操作执行校验
			case BILLOPEVALID:
				// 调用针对指定单个单据的单据操作校验服务，获取校验错误信息
				final Map<Long, List<String>> validErrMsgData = MasterfileHelper.validByBillOperate(billtype, operate,
						Collections.singletonList(billid));
				// An empty error map counts as success; otherwise all messages from all bills are
				// concatenated with no separator.
				if (validErrMsgData.isEmpty()) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("执行校验成功。", "UpmCallActionHandlePlugin_3", "scmc-upm-form"));
				}
				else {
					// 拼装校验错误信息
					final StringBuilder errMsg = new StringBuilder();
					for (final List<String> validErrMsgs : validErrMsgData.values()) {
						for (final String validErrMsg : validErrMsgs) {
							errMsg.append(validErrMsg);
						}
					}
					this.getView().showErrorNotification(errMsg.toString());
				}
				break;
			// 根据单据操作执行处理
			case BILLOPEEXEC:
				// 任一分录匹配了多个规则时提示并不执行处理
				for (final Map.Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
					// 获取单据配置编号集合
					final Set<String> cfgSet = billCfgsEntry.getValue();
					// Handling runs only when every entry matched exactly one configuration; a
					// single entry with two or more stops the whole operation.
					if (cfgSet.size() > 1) {
						this.getView().showErrorNotification(ResManager.loadKDString(
								"匹配了多个规则，若二开场景不调用校验服务而直接调用处理服务，将取ID最小的规则进行处理。", "UpmCallActionHandlePlugin_4", "scmc-upm-form"));
						return;
					}
				}
				// Runs the configured handling for this one bill, after the ambiguity check above
				// has passed.
				MasterfileHelper.handleByBillOperate(billtype, operate, Collections.singletonList(billid));
				this.getView().showSuccessNotification(
						ResManager.loadKDString("执行操作成功。", "UpmCallActionHandlePlugin_0", "scmc-upm-form"));
				break;
			default:
		}
	}

	/**
	 * @Description 根据单据标识和单据操作获取单据配置匹配后的集合数据
	 * @param formid
	 * @param operate
	 * @param billid
	 * @return Map<String, Set < String>> : Map -> K:分录标识 V:单据配置编号集合
	 */
	private Map<String, Set<String>> getBillCfgsMatchMap(final String formid, final String operate, final Long billid) {
		// 执行单据配置规则查找逻辑
		final Collection<DynamicObject> cfgs = MasterfileBillConfigHelper.getBillConfig(formid, operate);
		// getBillConfig collects candidate configurations for the form and operation, and
		// getBillCfgsMatchMap evaluates them against this single bill id.
		return MasterfileBillConfigHelper.getBillCfgsMatchMap(formid, cfgs, Collections.singletonList(billid));
	}
}
