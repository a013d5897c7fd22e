package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Stand-in of the host platform: an extension point. Its name is the interface's class name;
 * plug-ins registered in META-INF/services/&lt;interface name&gt; are found with ServiceLoader.
 */
public class PluginProxy<T> {
    private final T defaultImpl;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultImpl, Class<T> type) {
        this.defaultImpl = defaultImpl;
        for (T plugin : ServiceLoader.load(type)) {
            plugins.add(plugin);
        }
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl, type);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls each registered plug-in, or the default when none is registered; their results. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            results.add(call.apply(defaultImpl));
        }
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
