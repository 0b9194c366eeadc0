// Stand-in of the host platform: a print job: its tasks, language and export type.
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintWork {

    private boolean bizOp;
    private String pageId;
    private String printLang;
    private String expType;
    private List<PrintTask> taskList = new ArrayList<>();

    public void setBizOp(boolean bizOp) {
        this.bizOp = bizOp;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
