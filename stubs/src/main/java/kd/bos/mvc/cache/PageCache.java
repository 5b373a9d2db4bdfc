// Stand-in of the host platform's API (not the real platform): a page's string cache, shared by every holder of the page id (threads too).
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    /** Forgets every page's cache (a new scenario, whose page ids start again). */
    public static void clearAll() {
        PAGES.clear();
    }

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
