// Stand-in of the host platform: one print task: a form's bills printed with a template.
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintTask {

    private String formId;
    private String tplId;
    private List<Object> pkIds = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
