// Stand-in of the host platform: the extension point that adds data columns to the UPM workbench.
package kd.sdk.scmc.upm.extpoint;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

public interface IQueryDataPlugin {

    List<ExtDataDefineInfo> getExtDataInfo(IDataModel model);
}
