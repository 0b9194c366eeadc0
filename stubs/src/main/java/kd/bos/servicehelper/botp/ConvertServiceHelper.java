// Stand-in of the host platform: conversion (push) by a botp_crlist rule: a new target record
// per selected source row (that entry row only, when one is named), copying the fields whose key
// is the same in source and target; numbers and statuses start anew.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Meta;
import standin.Operations;
import standin.Store;
import standin.Values;

public class ConvertServiceHelper {

    private static final Set<String> FRESH = Set.of("id", "seq", "billno", "number", "billstatus", "status");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        // Only the rule's source and target entities are checked; its field mappings, conditions
        // and plug-ins are not applied, unlike the platform's conversion.
        DynamicObject rule = Store.get().loadRef("botp_crlist", args.getRuleId());
        if (rule == null || !args.getSourceEntityNumber().equals(rule.get("sourceentitynumber_id"))
            || !args.getTargetEntityNumber().equals(rule.get("targetentitynumber_id"))) {
            result.getBillReports().add(new SourceBillReport(null, "no conversion rule " + args.getRuleId()));
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject src = Store.get().loadRef(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (src == null) {
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), "source bill not found"));
                continue;
            }
            DynamicObject target = new DynamicObject(Meta.type(args.getTargetEntityNumber()));
            copy(src, target, row);
            if (target.getDataEntityType().getProperty("billstatus") != null) {
                target.set("billstatus", "A");
            }
            result.targets().add(target);
        }
        return result;
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (result.isSuccess() && !result.targets().isEmpty()) {
            OperationResult saved = Operations.execute("save", args.getTargetEntityNumber(),
                result.targets().toArray(new DynamicObject[0]), OperateOption.create());
            if (!saved.isSuccess()) {
                result.getBillReports().add(new SourceBillReport(null, saved.toString()));
            }
        }
        return result;
    }

    private static void copy(DynamicObject src, DynamicObject target, ListSelectedRow row) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String key = p.getName();
            if (FRESH.contains(key) || src.getDataEntityType().getProperty(key) == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (DynamicObject s : src.getDynamicObjectCollection(key)) {
                    if (row == null || !key.equals(row.getEntryEntityKey())
                        || Values.compare(s.getPkValue(), row.getEntryPrimaryKeyValue()) == 0) {
                        copy(s, rows.addNew(), null);
                    }
                }
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                src.getDynamicObjectCollection(key).forEach(r -> ids.add(r.get("fbasedataid_id")));
                target.set(p, ids);
            } else {
                target.set(key, src.get(key));
            }
        }
    }
}
