// Stand-in of the host platform's API (not the real platform): an extension point. The classes
// bound to the point in the bindings file ("extensions": {"EXT_POINT": [classes]}) replace the
// default plug-in given to create; with none bound, the default (when given) is called.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Bindings;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (Object cls : Bindings.list("extensions", extPoint)) {
            proxy.plugins.add(type.cast(Bindings.create((String) cls)));
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** Calls the extensions (or the default) in order and returns what each gave. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
