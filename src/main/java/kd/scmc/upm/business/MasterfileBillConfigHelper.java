/*
 * Finds and interprets enabled upm_billconf rules that say how master-file and track data are
 * taken from a source bill. getBillConfig loads the rules for a form and operation. The entry
 * readers turn a rule's mainfentry and trackentry rows into ordered target-field maps, with
 * material and org rows read on their own. A rule's stored JSON filter is applied in two ways: as
 * a database QFilter over many bill ids in getBillCfgsMatchMap, or as an expression over one
 * loaded bill in isDynamicObjectMatchCfg. All methods are static and share no state.
 */
package kd.scmc.upm.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MasterfileBillConfigHelper {

    /**
     * Returns rules sorted by ascending primary key, so the order does not depend on the cache
     * map's iteration order; each key must be a Long or the cast fails. Example: keys 7 and 3 give
     * 7 - 3 = 4 > 0, so the comparator returns 1 and the rule with key 3 comes first.
     */
    public static Collection<DynamicObject> getBillConfig(String formid, String operate) {
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("upm_billconf",
                new QFilter("srcbillobj", "=", formid).and("operate", "=", operate).and("enable", "=", Boolean.TRUE)
                        .toArray());
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            Long result = (Long) cfg1.getPkValue() - (Long) cfg2.getPkValue();
            return result > 0L ? 1 : (result < 0L ? -1 : 0);
        }).collect(Collectors.toList());
    }

    /**
     * parse bill filter.
     *
     * @param jsonCondition the json condition
     * @param billtype the billtype
     * @return qfilter
     */
    public static QFilter parseBillFilter(String jsonCondition, String billtype) {
        // Null means no extra restriction, and getBillCfgsMatchMap relies on that to skip the
        // and() step.
        if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
            return null;
        }

        FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition,
                FilterCondition.class);
        // The stored condition's field keys are resolved against the bill type's metadata, and
        // buildFilter must run before getQFilter has a result.
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
        fb.buildFilter();
        return fb.getQFilter();
    }

    /**
     * Maps each mainfentry row's mainfcol to its source value: the mainfsrcbillcol for srctype
     * "A", or the mainfdefvalid for "B". Any other srctype gives an empty map, srctype must not be
     * null, and a null cfg gives null rather than an empty map.
     */
    public static LinkedHashMap<String, String> getMainfMaps(DynamicObject cfg, String srctype) {
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("mainfentry");
        LinkedHashMap<String, String> maps = new LinkedHashMap<String, String>(entries.size());
        // If two rows share a mainfcol, the later value wins but the key keeps its first insertion
        // position.
        for (DynamicObject entry : entries) {
            String mainfsrctype = entry.getString("mainfsrctype");
            String mainfcol = entry.getString("mainfcol");
            // Material rows are left out here because getMaterialCol returns that column
            // separately.
            if ("material".equals(mainfcol)) {
                continue;
            }
            if (srctype.equals(mainfsrctype)) {
                switch (srctype) {
                case "A":
                    maps.put(mainfcol, entry.getString("mainfsrcbillcol"));
                    break;
                case "B":
                    maps.put(mainfcol, entry.getString("mainfdefvalid"));
                    break;
                default:
                }
            }
        }
        return maps;
    }

    /**
     * Same mapping as getMainfMaps but over trackentry rows keyed by trackcol, with no row
     * excluded: "A" takes tracksrcbillcol and "B" takes trackdefvalid.
     */
    public static LinkedHashMap<String, String> getTrackMaps(DynamicObject cfg, String srctype) {
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("trackentry");
        LinkedHashMap<String, String> maps = new LinkedHashMap<String, String>(entries.size());
        for (DynamicObject entry : entries) {
            String tracksrctype = entry.getString("tracksrctype");
            if (srctype.equals(tracksrctype)) {
                switch (srctype) {
                case "A":
                    maps.put(entry.getString("trackcol"), entry.getString("tracksrcbillcol"));
                    break;
                case "B":
                    maps.put(entry.getString("trackcol"), entry.getString("trackdefvalid"));
                    break;
                default:
                }
            }
        }
        return maps;
    }

    /**
     * Returns the mainfsrcbillcol of the first mainfentry row whose mainfcol is material, whatever
     * that row's mainfsrctype is, or null when there is no such row.
     */
    public static String getMaterialCol(DynamicObject cfg) {
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("mainfentry");
        for (DynamicObject entry : entries) {
            String mainfcol = entry.getString("mainfcol");
            if ("material".equals(mainfcol)) {
                return entry.getString("mainfsrcbillcol");
            }
        }
        return null;
    }

    /**
     * Same lookup as getMaterialCol, but for the first row whose mainfcol is org.
     */
    public static String getOrgCol(DynamicObject cfg) {
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("mainfentry");
        for (DynamicObject entry : entries) {
            String mainfcol = entry.getString("mainfcol");
            if ("org".equals(mainfcol)) {
                return entry.getString("mainfsrcbillcol");
            }
        }
        return null;
    }

    /**
     * entrytype must name an entity of mainEntityType. A top-level entry returns its own key,
     * while a sub-entry is prefixed with its parent's name, e.g. parent billentry and key subentry
     * give "billentry.subentry".
     */
    public static String getEntryPath(MainEntityType mainEntityType, String entrytype) {
        EntityType entry = mainEntityType.getAllEntities().get(entrytype);
        IDataEntityType parent = entry.getParent();
        if (parent instanceof MainEntityType) {
            return entrytype;
        }
        return new StringBuilder(parent.getName()).append('.').append(entrytype).toString();
    }

    /**
     * Keys are "srcbillentry.billId" and values are the numbers of every rule whose filter that
     * bill passes. Example: rules CFG1 and CFG2, both on entry billentry and both matching bill
     * 100, give "billentry.100" -> {CFG1, CFG2}. This runs one query per rule.
     */
    public static Map<String, Set<String>> getBillCfgsMatchMap(String billtype, Collection<DynamicObject> cfgs,
            List<Long> billIds) {
        Map<String, Set<String>> billCfgsMap = new HashMap<String, Set<String>>(billIds.size() * 2);
        for (DynamicObject cfg : cfgs) {
            String identPre = new StringBuilder(cfg.getString("srcbillentry")).append('.').toString();
            // Each rule's query is limited to the given ids, plus that rule's own stored filter
            // when it has one.
            QFilter filter = new QFilter("id", "in", billIds);
            QFilter cfgFilter = parseBillFilter(cfg.getString("billfilter"), billtype);
            if (cfgFilter != null) {
                filter.and(cfgFilter);
            }
            DynamicObjectCollection bills = QueryServiceHelper.query(billtype, "id", filter.toArray());
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                String ident = new StringBuilder(identPre).append(billId).toString();
                // Reuses the set already stored for this key, and stores a new set only the first
                // time the key is seen.
                Set<String> cfgSet = billCfgsMap.getOrDefault(ident, new HashSet<String>(3));
                cfgSet.add(cfg.getString("number"));
                if (!billCfgsMap.containsKey(ident)) {
                    billCfgsMap.put(ident, cfgSet);
                }
            }
        }

        return billCfgsMap;
    }
    
    /* 当前单据满足生成规则的筛选条件
     */
    public static boolean isDynamicObjectMatchCfg(String billtype,DynamicObject billObj,DynamicObject cfg ) {
        // cfg must not be null. An empty or absent filter, or one with no filter rows, counts as a
        // match, unlike parseBillFilter, which returns null in that case.
        String jsonCondition = cfg.getString("billfilter");
        if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
            return true;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(jsonCondition,
                FilterCondition.class);
        if(filterCondition.getFilterRow().isEmpty()) {
            return true;
        }
        // The script is built from the bill's own main entity type, and only its first element is
        // evaluated.
        MainEntityType mainType = (MainEntityType) billObj.getDataEntityType();
        
        FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
        String[] script = builder.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);
        
        RowDataModel rowModel = new RowDataModel(billtype, mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
        // The bill object is bound as row 0 of the row model, so field references in the
        // expression read from this bill.
        expContext.getRowDataModel().setRowContext(billObj,0);
        
        // The expression result is cast to Boolean, so the filter script must evaluate to a
        // boolean.
        return (Boolean) CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());
    }
}
