// Stand-in of the host platform: turns a filter condition into QFilters on an entity, or into
// a script that the stand-in's expression engine evaluates on one record.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qfilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qfilter = null;
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            List<Object> values = row.getValue();
            String cp = row.getCompareType();
            Object value = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp) ? values
                : values == null || values.isEmpty() ? null : values.get(0);
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (qfilter == null) {
                qfilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qfilter.or(f);
            } else {
                qfilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qfilter;
    }

    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        if (qfilter != null) {
            list.add(qfilter);
        }
        return list;
    }

    /** The script is the condition itself, which the stand-in's expression engine evaluates. */
    public String[] buildFilterScript() {
        return new String[] {JSON.toJSONString(condition)};
    }
}
