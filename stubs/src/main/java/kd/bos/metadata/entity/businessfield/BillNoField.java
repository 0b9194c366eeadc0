// Stand-in of the host platform: the bill number field of design-time metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.TextField;

public class BillNoField extends TextField {

    private int editStyle;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
