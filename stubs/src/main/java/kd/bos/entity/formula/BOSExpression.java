// Stand-in of the host platform: an expression; here a filter script of FilterBuilder.
package kd.bos.entity.formula;

public class BOSExpression {

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }
}
