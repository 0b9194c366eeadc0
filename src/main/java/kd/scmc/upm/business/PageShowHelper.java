/*
 * Opens the field-tree picker in the given view, using show parameters that FormUtil builds from
 * params and the close callback.
 */
package kd.scmc.upm.business;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.scmc.upm.common.util.FormUtil;

public class PageShowHelper {

    public static void showColsTreePage(IFormView view, String entityNumber, Map<String, Object> params, CloseCallBack closeCallBack, String caption) {

        FormShowParameter fp = FormUtil.readyColsTreePage(params, closeCallBack);
        // A blank caption leaves whatever caption FormUtil set.
        if(StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

}
