/*
 * Sets one remark on many master files: on "btnok" it reads the JSON id set from the
 * "masterfileIds" custom parameter and the form's "remark" value, then loads, updates and saves
 * the master files in batches before closing the form.
 */
package kd.scmc.upm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpmUpdateRemarkPlugin extends AbstractFormPlugin {

    private static final String REMARK = "remark";
    private static final String BTNOK = "btnok";
    /**
     * Caps how many master files are loaded and saved per call.
     */
    private static final int BATCHSIZE = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control c = (Control)e.getSource();
        String key = c.getKey();
        switch (key) {
            case BTNOK:
                this.updRemark();
                break;
            default:
                break;
        }
    }

    private void updRemark() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Set<Long> allMasterfileIds = (Set<Long>)SerializationUtils.fromJsonString((String)customParams.get("masterfileIds"), Set.class);
        Object remark = this.getModel().getValue(REMARK);
        List<Long> curMasterfileIds = new ArrayList<>(BATCHSIZE);
        // The list fills to BATCHSIZE, is saved, and is emptied by batchUpdRemark so the loop
        // refills it; e.g. 250 ids give saves of 100, 100 and 50.
        for(Long masterfileId : allMasterfileIds){
            curMasterfileIds.add(masterfileId);
            if(curMasterfileIds.size() == BATCHSIZE){
                batchUpdRemark(curMasterfileIds, remark);
            }
        }
        // Saves the remainder; skipped when the id count is zero or an exact multiple of
        // BATCHSIZE.
        if(curMasterfileIds.size() > 0){
            batchUpdRemark(curMasterfileIds, remark);
        }
        // The view closes after all batches are saved, and no data is returned to the parent.
        view.close();
    }

    private void batchUpdRemark(List<Long> masterfileIds, Object remark){
        DynamicObject[] masterDynArray = BusinessDataServiceHelper.load(masterfileIds.toArray(), EntityMetadataCache.getDataEntityType("upm_masterfile"));
        for(DynamicObject masterDyn : masterDynArray) {
            masterDyn.set(REMARK, remark);
        }
        SaveServiceHelper.update(masterDynArray);
        // Clearing the caller's list here starts the next batch in updRemark; without it the final
        // call there would load and save all ids again.
        masterfileIds.clear();
    }

}
