// Stand-in of the host platform: the implementations registered for an extension point, found by
// java.util.ServiceLoader (an extension is a jar on the class path with its META-INF/services file).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        return proxy;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
