// Stand-in of the host platform: evaluates a filter script of FilterBuilder on the context's record.
package kd.bos.entity.formula;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionManage;
import standin.Query;

public class CalcExprParser {

    public static Object getExpressionValue(BOSExpression expr, BOSExpressionContext context, FunctionManage functions) {
        RowDataModel model = context.getRowDataModel();
        FilterBuilder builder = new FilterBuilder(model.getEntityType(), JSON.parseObject(expr.getExpr(), FilterCondition.class));
        builder.buildFilter();
        return builder.getQFilter() == null || Query.matches(model.getRow(), builder.getQFilter().toArray());
    }
}
