// Stand-in of the host platform: the implementations registered for an extension point; none
// are shipped with the stand-in, so every call gives an empty list.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>();
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
