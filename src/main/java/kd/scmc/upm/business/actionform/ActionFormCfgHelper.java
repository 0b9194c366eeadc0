/*
 * Static helpers around a master-data action's form: opening a list picker, loading the enabled
 * form configuration, and finding the action's push service and its conversion rule. The push
 * lookups scan the action's entries in order and take the first service whose action type is PUSH.
 * isOpenPushPage builds on that lookup to decide whether a push page should be shown.
 */
package kd.scmc.upm.business.actionform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ActionFormCfgHelper {

  /**
   * 打开列表选择页面，关闭时以 field 作为回调标识
   */
  public static void showListSelectPage(AbstractFormPlugin formPlugin, String entityNumber, String field) {
    final ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
    // The field key doubles as the callback action id, so the plugin's close handler can tell
    // which field the picked row belongs to.
    showParameter.setCloseCallBack(new CloseCallBack(formPlugin, field));
    formPlugin.getView().showForm(showParameter);
  }

  /**
   * 加载动作表单配置数据
   */
  public static DynamicObject loadCfg(Long actionId) {
    QFilter formQfilter = new QFilter("masteraction", QCP.equals, actionId);
    // 只取启用的配置
    formQfilter.and("enable", QCP.equals, true);
    return BusinessDataServiceHelper.loadSingleFromCache("upm_actionformcfg", formQfilter.toArray());
  }

  /**
   * 获取动作的下推单据规则
   */
  public static DynamicObject getBotpRule(Long actionId) {
    DynamicObject actionDym = BusinessDataServiceHelper.loadSingleFromCache(actionId, "upm_masteraction");
    DynamicObjectCollection entryRows = actionDym.getDynamicObjectCollection("entryentity");
    for (DynamicObject entryRow : entryRows) {
      DynamicObject opBizDym = entryRow.getDynamicObject("bizopservice");
      // 取第一个下推服务的单据转换规则
      if (opBizDym != null && "PUSH".equals(opBizDym.getString("actiontype"))) {
        // The push service must have a rule set, because its primary key is read directly. That
        // key is then loaded as a botp_crlist record.
        Object botpId = opBizDym.getDynamicObject("botprule").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(botpId, "botp_crlist");
      }
    }
    // Reached when no entry has a PUSH service.
    return null;
  }


  /**
   * 获取动作的下推服务服务
   */
  public static DynamicObject getPushBizOp(Long actionId) {
    DynamicObject actionDym = BusinessDataServiceHelper.loadSingleFromCache(actionId, "upm_masteraction");
    DynamicObjectCollection entryRows = actionDym.getDynamicObjectCollection("entryentity");
    for (DynamicObject entryRow : entryRows) {
      DynamicObject opBizDym = entryRow.getDynamicObject("bizopservice");
      // 返回第一个下推服务
      if (opBizDym != null && "PUSH".equals(opBizDym.getString("actiontype"))) {
        return opBizDym;
      }
    }
    return null;
  }

  /**
   * 是否打开下推UI页面
   * 如果是 动作包含下推，下推为同步下推是打开UI，下推为异步处理则不打开UI
   */
  public static boolean isOpenPushPage(Long actionId) {
    // Only the first push service is examined. An action without one returns false, and so does an
    // asynchronous push.
    DynamicObject opBizDym = getPushBizOp(actionId);
    // 是否该动作有下推服务 不为空并且最后真值是false
    return null != opBizDym && !opBizDym.getBoolean("isasync");
  }
}
