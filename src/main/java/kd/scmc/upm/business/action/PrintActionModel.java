/*
 * Reads a master-data action's entry rows and sorts their enabled business operation services into
 * a map keyed by action type. The constructor loads the action from cache. getPrintActionParameter
 * looks up each entry's service and fills the map: "PRINT" holds the print service's source
 * object, template and language, "SERVICE" records the master-update service, and "BIZOP" lists
 * the business operations in entry order. ExeResultInfo is the plain value holder placed in that
 * map.
 */
package kd.scmc.upm.business.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 主数据动作处理模型
 */
public class PrintActionModel {

    // 主数据动作
    private DynamicObject action;

    /**
     * 构造函数
     * 
     * @param actionId
     *            动作标识
     */
    private PrintActionModel(Long actionId) {
        // A null id leaves action null, and getPrintActionParameter requires a loaded action.
        if (actionId != null) {
            this.action = BusinessDataServiceHelper.loadSingleFromCache("upm_masteraction",
                "number, name, status,enable,entryentity.bizopservice,entryentity.seq",
                new QFilter("id", QCP.equals, actionId).toArray());
        }
    }

    /**
     * 获取实例
     *
     * @param actionId
     *            动作标识
     */
    public static PrintActionModel getInstance(Long actionId) {
        return new PrintActionModel(actionId);
    }


    /**
     * Unlike the execution model, this lookup keeps synchronous and asynchronous services alike
     * and filters only on enabled state. Example: entries BIZOP a, PRINT p, the
     * UPDATE-MASTER-SERVICE service and BIZOP b give {"PRINT": info for p, "SERVICE": info for the
     * update service, "BIZOP": [a, b]}. The BIZOP key is always present and may hold an empty
     * list, while PRINT and SERVICE appear only when such an entry exists.
     */
    public Map<String, Object> getPrintActionParameter() {
        // 主数据动作分录
        DynamicObjectCollection actionEntrys = this.action.getDynamicObjectCollection("entryentity");

        Set<Object> bizOpServiceIds = new HashSet<Object>(actionEntrys.size());
        for (DynamicObject actionEntry : actionEntrys) {
            DynamicObject bizOpService = actionEntry.getDynamicObject("bizopservice");
            if (bizOpService != null) {
                bizOpServiceIds.add(bizOpService.getPkValue());
            }
        }
        Map<Object, DynamicObject> bizOpServiceMap = BusinessDataServiceHelper.loadFromCache("upm_bizopservice",
                "number,name,actiontype, srcobj,printtemplate,printlang,desc", new QFilter("id", QCP.in, bizOpServiceIds).and("enable", QCP.equals, true).toArray());

        List<ExeResultInfo> exeResultInfoList = new ArrayList<>(16);
        Map<String, Object> exeResultInfoObj = new HashMap<>(16);
        for (DynamicObject actionEntry : actionEntrys) {
            DynamicObject bizOpService = actionEntry.getDynamicObject("bizopservice");
            if (bizOpService != null) {
                bizOpService = bizOpServiceMap.get(bizOpService.getPkValue());
            }
            // Entries with no service, or whose service is disabled or not found, contribute
            // nothing.
            if (bizOpService == null) {
                continue;
            }
            String actionType = bizOpService.getString("actiontype");
            String actionNumber = bizOpService.getString("number");
            DynamicObject srcObj = bizOpService.getDynamicObject("srcobj");
            // put overwrites, so with several PRINT entries the last one in entry order wins. A
            // print service needs srcobj and printtemplate set, because their numbers are read
            // directly.
            if ("PRINT".equals(actionType)) {
                DynamicObject printTemplate = bizOpService.getDynamicObject("printtemplate");
                String printLang = bizOpService.getString("printlang");
                exeResultInfoObj.put("PRINT", new ExeResultInfo(actionNumber, actionType, srcObj.getString("number"),srcObj.getString("name"),printTemplate.getString("number"),printLang));
                continue;
            }
            // Only the service numbered UPDATE-MASTER-SERVICE is recorded. Other SERVICE entries
            // and any other action type are dropped.
            if ("SERVICE".equals(actionType) && "UPDATE-MASTER-SERVICE".equals(actionNumber)) {
                exeResultInfoObj.put("SERVICE", new ExeResultInfo(actionNumber, actionType));
                continue;
            }
            if ("BIZOP".equals(actionType)) {
                exeResultInfoList.add(new ExeResultInfo(actionNumber, actionType));
            }
        }
        exeResultInfoObj.put("BIZOP", exeResultInfoList);
        return exeResultInfoObj;
    }
    /**
     * Value holder for one service in the result map. The two-argument constructor leaves the
     * source-object and print fields null, and toString prints them as null.
     */
    public static class ExeResultInfo {
        private String actionNumber;
        private String actionType;
        private String srcObj;
        private String srcObjName;
        private String printTemplate;
        private String printLang;
        public ExeResultInfo(String actionNumber, String actionType) {
            this.actionNumber = actionNumber;
            this.actionType = actionType;
        }

        public ExeResultInfo(String actionNumber, String actionType, String srcObj,String srcObjName, String printTemplate, String printLang) {
            this.actionNumber = actionNumber;
            this.actionType = actionType;
            this.srcObj = srcObj;
            this.printTemplate = printTemplate;
            this.printLang = printLang;
            this.srcObjName = srcObjName;
        }

        public String getSrcObj() {
            return srcObj;
        }

        public void setSrcObj(String srcObj) {
            this.srcObj = srcObj;
        }

        public String getPrintTemplate() {
            return printTemplate;
        }

        public void setPrintTemplate(String printTemplate) {
            this.printTemplate = printTemplate;
        }

        public String getPrintLang() {
            return printLang;
        }

        public void setPrintLang(String printLang) {
            this.printLang = printLang;
        }

        public String getSrcObjName() {
            return srcObjName;
        }

        public void setSrcObjName(String srcObjName) {
            this.srcObjName = srcObjName;
        }

        public String getActionNumber() {
            return actionNumber;
        }

        public void setActionNumber(String actionNumber) {
            this.actionNumber = actionNumber;
        }

        public String getActionType() {
            return actionType;
        }

        public void setActionType(String actionType) {
            this.actionType = actionType;
        }

        @Override
        public String toString() {
            return "ExeResultInfo{" +
                    "actionNumber='" + actionNumber + '\'' +
                    ", actionType='" + actionType + '\'' +
                    ", srcObj='" + srcObj + '\'' +
                    ", srcObjName='" + srcObjName + '\'' +
                    ", printTemplate='" + printTemplate + '\'' +
                    ", printLang='" + printLang + '\'' +
                    '}';
        }
    }
}
