// Stand-in of the host platform: extension data that an IQueryDataPlugin gives the workbench: the
// bill symbol naming its master combination configuration, its rows and the fields it adds.
package kd.sdk.scmc.upm.extpoint;

import java.util.List;

import kd.bos.algo.DataSet;

public class ExtDataDefineInfo {

    private final String billSymbol;
    private final DataSet extDataSet;
    private final List<String> fields;

    public ExtDataDefineInfo(String billSymbol, DataSet extDataSet, List<String> fields) {
        this.billSymbol = billSymbol;
        this.extDataSet = extDataSet;
        this.fields = fields;
    }

    public String getBillSymbol() {
        return billSymbol;
    }

    public DataSet getExtDataSet() {
        return extDataSet;
    }

    public List<String> getFields() {
        return fields;
    }
}
