// Stand-in of the host platform: the operation service. It runs an entity's operation (from
// its metadata) on records: the operation plug-ins add validators, the validators check each
// record, then the work of the operation's type is done for the records that passed.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Runs an operation from the entity's merged metadata, and fails at once if the entity has no such
 * operation. The operation's plug-ins add validators, and each validator checks all of the
 * records. Records with an error are skipped. work handles each of the others by the operation's
 * type: save fills empty numbers and saves, submit sets status B and saves, audit sets C and
 * saves, unsubmit and unaudit set A and save, and delete removes the record. The result succeeds
 * only if no record failed.
 */
public final class Operations {

    private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核",
        "unsubmit", "撤销", "unaudit", "反审核", "delete", "删除");

    private Operations() {
    }

    public static JSONObject operation(String entity, String opKey) {
        JSONObject def = Meta.def(entity);
        JSONObject ops = def == null ? null : def.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    /** The plug-ins of an operation, created from the metadata. */
    public static List<Object> plugins(JSONObject op) {
        List<Object> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            plugins.add(Forms.instance((String)name));
        }
        return plugins;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = operation(entity, opKey);
        if (op == null) {
            result.setSuccess(false);
            result.setMessage(entity + " has no operation " + opKey);
            return result;
        }
        String type = op.getString("type");
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        for (Object plugin : plugins(op)) {
            if (plugin instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn)plugin).onAddValidators(e);
            }
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ext[i] = new ExtendedDataEntity(objs[i]);
        }
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : e.getValidators()) {
            validator.setDataEntities(ext);
            validator.validate();
            validator.getErrors().forEach((dataEntity, messages) -> {
                failed.add(dataEntity);
                messages.forEach(m -> result.getAllErrorOrValidateInfo().add(() -> m));
            });
        }
        for (ExtendedDataEntity x : ext) {
            if (failed.contains(x)) {
                continue;
            }
            try {
                work(type, entity, x.getDataEntity());
                result.getSuccessPkIds().add(x.getDataEntity().getPkValue());
            } catch (RuntimeException ex) {
                failed.add(x);
                result.getAllErrorInfo().add(ex::getMessage);
            }
        }
        String name = op.getString("name") != null ? op.getString("name") : NAMES.getOrDefault(type, opKey);
        result.setSuccess(failed.isEmpty());
        result.setMessage(name + (failed.isEmpty() ? "成功" : "失败"));
        return result;
    }

    private static void work(String type, String entity, DynamicObject obj) {
        String status = obj.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
        switch (type) {
            case "save":
                for (String no : new String[] {"number", "billno"}) {
                    if (obj.getDataEntityType().getProperty(no) != null && Values.isEmptyId(obj.getString(no))) {
                        obj.set(no, CodeRuleServiceHelper.getNumber(entity, obj, null));
                    }
                }
                Store.get().save(obj);
                break;
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                if (obj.getDataEntityType().getProperty(status) != null) {
                    obj.set(status, "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                }
                Store.get().save(obj);
                break;
            case "delete":
                Store.get().delete(entity, List.of(obj.getPkValue()));
                break;
            default:
                break;
        }
    }
}
