/*
 * Dialog that runs a charge-against master-file action. On creation it loads the master file given
 * by the masterfileid parameter and shows its number. On OK it rejects more than one id in
 * masterFileIds and builds one parameter array per business-operation or service entry of the
 * action. It passes these to WorkBenchExecuteHelper.execute. On success it returns "true" to the
 * parent and closes; on an exception it logs, shows the message and stays open.
 */
package kd.scmc.upm.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.business.UpmActionHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelper;

public class UpmChangeAgainstActionFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(UpmChangeAgainstActionFormPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // masterfileid is a separate custom parameter from the masterFileIds list read when OK is
        // clicked.
        Long masterFileId = (Long) fsp.getCustomParam("masterfileid");
        DynamicObject masterFile = BusinessDataServiceHelper.loadSingle(masterFileId, "upm_masterfile");
        this.getModel().setValue("number", masterFile.getString("number"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            executeAction();
        }
    }

    private void executeAction() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Long actionId = (Long) fsp.getCustomParam("actionid");
        List<Long> masterFileIds = (List<Long>) fsp.getCustomParam("masterFileIds");
        // A null or empty list passes this check; only two or more ids are rejected.
        if (!ObjectUtils.isEmpty(masterFileIds) && masterFileIds.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量冲销操作", "UpmChangeAgainstActionFormPlugin_0", "scmc-upm-form"));
            return;
        }
        // Parameters are built outside the try, so errors while building them are not caught here.
        List<Object[]> paramsList = buildParams(actionId, masterFileIds);
        try {
            WorkBenchExecuteHelper.execute(masterFileIds, actionId, paramsList);
        } catch (Exception e) {
            log.error("主档动作调用失败", e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // Closing only after execute returns lets the parent treat "true" as completed execution.
        this.getView().returnDataToParent("true");
        this.getView().close();
    }

    /**
     * Produces at most one array per service entry in entry order. A BIZOP entry yields {id map,
     * empty map, operate options}, but only when some source bill exists. A SERVICE entry yields
     * {"upm_masterfile", actionId, per-master-file maps}. Other action types add nothing, so the
     * list can be shorter than the service list.
     */
    private List<Object[]> buildParams(Long actionId, List<Long> masterFileIds) {
        List<Object[]> paramsList = new ArrayList<>(16);
        List<DynamicObject> bizOpServiceList = this.getBizOpServiceList(actionId);
        Map<DynamicObject, Optional<DynamicObject>> masterFileToSrcBillMap = UpmActionHelper.getMasterFileToSrcBillMap(masterFileIds);
        // Master files without a source bill are dropped here, but the SERVICE branch still sees
        // them through the full map.
        List<DynamicObject> bills = masterFileToSrcBillMap.values().stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

        for (DynamicObject bizOpService : bizOpServiceList) {
            String actionType = bizOpService.getString("actiontype");
            if (actionType.equals("BIZOP")) {
                if (!ObjectUtils.isEmpty(bills)) {
                    // Duplicate primary keys are removed, so two master files from the same bill
                    // give one id.
                    List<Object> ids = bills.stream().map(DataEntityBase::getPkValue).distinct().collect(Collectors.toList());
                    Map<String, Collection<Object>> idMap = new HashMap<>(16);
                    idMap.put("id", ids);
                    // The entity name comes from the first bill only, which assumes all bills
                    // share one type.
                    String entityNumber = bills.get(0).getDataEntityType().getName();
                    paramsList.add(new Object[]{idMap, new HashMap<>(16), this.getOperateParams(ids, entityNumber)});
                }
            } else if (actionType.equals("SERVICE")) {
                Map<String, Object> map = new HashMap<>(16);
                List<Map<String, Object>> list = new ArrayList<>(16);
                if (!ObjectUtils.isEmpty(masterFileToSrcBillMap)) {
                    for (Map.Entry<DynamicObject, Optional<DynamicObject>> masterFileToSrcBill : masterFileToSrcBillMap.entrySet()) {
                        DynamicObject masterFile = masterFileToSrcBill.getKey();
                        Optional<DynamicObject> srcBillOptional = masterFileToSrcBill.getValue();
                        // map is always empty, so each entry starts from an empty copy.
                        Map<String, Object> newMap = new HashMap<>(map);
                        newMap.put("number", masterFile.getString("number"));
                        // The move-track sub-map is attached only when a source bill was found;
                        // otherwise the entry carries just the number.
                        if (srcBillOptional.isPresent()) {
                            DynamicObject srcBill = srcBillOptional.get();
                            Map<String, Object> moveTrackMap = new HashMap<>(16);
                            moveTrackMap.put("billid", srcBill.getLong("id"));
                            moveTrackMap.put("billtype", srcBill.getDataEntityType().getName());
                            moveTrackMap.put("billno", srcBill.getString("billno"));
                            newMap.put("upm_movetrack", moveTrackMap);
                        }

                        list.add(newMap);
                    }
                }

                // Added even when the list is empty.
                paramsList.add(new Object[]{"upm_masterfile", actionId, list});
            }
        }

        return paramsList;
    }

    private Map<String, String> getOperateParams(List<Object> billPk, String caBillType) {
        // cadate must be filled in, since getTime is called on it. The same millisecond value is
        // sent as both cadate and bookDate. caBillPk is the first id, and caBillPks is the list's
        // toString, e.g. "[101, 102]".
        Date date = (Date) this.getModel().getValue("cadate");
        String reason = (String) this.getModel().getValue("careason");
        Map<String, String> option = new HashMap<>(16);
        option.put("caConfirm", "success");
        option.put("careason", reason);
        option.put("cadate", String.valueOf(date.getTime()));
        option.put("bookDate", String.valueOf(date.getTime()));
        option.put("caBillPk", String.valueOf(billPk.get(0)));
        option.put("caBillPks", String.valueOf(billPk));
        option.put("caBillType", caBillType);
        option.put("strictvalidation", String.valueOf(true));
        option.put("ignoreValidation", String.valueOf(false));
        option.put("isChargeAgainst", "1");
        return option;
    }

    /**
     * Collects each entry's bizopservice in entry order, one per entry row of the action.
     */
    private List<DynamicObject> getBizOpServiceList(Long actionId) {
        DynamicObject action = BusinessDataServiceHelper.loadSingle(actionId, "upm_masteraction");
        DynamicObjectCollection actionEntry = action.getDynamicObjectCollection("entryentity");
        List<DynamicObject> bizOpServiceList = new ArrayList<>();

        for (DynamicObject entry : actionEntry) {
            bizOpServiceList.add(entry.getDynamicObject("bizopservice"));
        }

        return bizOpServiceList;
    }

    private DynamicObject getSrcBillDym(String srcEntityNumber, Long masterFileId) {
        QFilter qFilter = new QFilter("masterfileid", "=", masterFileId);
        qFilter.and("billtype", "=", srcEntityNumber);
        // Sorting by id desc and taking the first row picks the latest move-track record for that
        // master file and bill type; with no rows the method returns null.
        DynamicObjectCollection cols = QueryServiceHelper.query("upm_movetrack", "billid", qFilter.toArray(), "id desc");
        return ObjectUtils.isEmpty(cols) ? null : BusinessDataServiceHelper.loadSingle(cols.get(0).get("billid"), MetadataServiceHelper.getDataEntityType(srcEntityNumber));
    }
}
