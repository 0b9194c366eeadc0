// Stand-in of the host platform: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Gives the model and controls, sets visibility and enablement, refreshes, opens forms, notifies,
 * and closes.
 */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void createControlIndex(List<Control> controls);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void close();

    IPageCache getPageCache();

    String getPageId();
}
