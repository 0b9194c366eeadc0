// Stand-in of the host platform: opens the edit form of one record.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        setStatus(getStatus() == OperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
    }
}
