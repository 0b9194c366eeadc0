// Stand-in of the host platform: the host's own services by interface. The print languages are
// the records of inte_enabledlang.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type != IInteService.class) {
            throw new IllegalArgumentException("No host service " + type.getName());
        }
        IInteService inte = t -> {
            List<EnabledLang> langs = new ArrayList<>();
            for (DynamicObject lang : QueryServiceHelper.query("inte_enabledlang", "number, name", null)) {
                langs.add(new EnabledLang(lang.getString("number"), lang.getString("name")));
            }
            return langs;
        };
        return type.cast(inte);
    }
}
