// Stand-in of the host platform: what an expression is evaluated against.
package kd.bos.entity.formula;

public class BOSExpressionContext {

    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }
}
