// Part of the host platform's stand-in (not the real platform): reads the bindings file
// (src/main/resources/host-bindings.json) that tells what the host runs each plug-in for.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Bindings {
    private static JSONObject root;

    private Bindings() {
    }

    public static synchronized JSONObject root() {
        if (root == null) {
            try (InputStream in = Bindings.class.getClassLoader().getResourceAsStream("host-bindings.json")) {
                root = in == null ? new JSONObject()
                        : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return root;
    }

    /** The section of the bindings file with that name (an empty one when absent). */
    public static JSONObject section(String name) {
        JSONObject s = root().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /** The class names listed under section.key (an empty list when absent). */
    public static JSONArray list(String section, String key) {
        JSONArray a = section(section).getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** Creates an instance of the named class with its no-argument constructor (or String arguments). */
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            int open = className.indexOf('(');
            if (open > 0) { // "Class(a,b)": made with its constructor of that many String arguments
                String[] args = className.substring(open + 1, className.length() - 1).split(",");
                Class<?>[] types = new Class<?>[args.length];
                java.util.Arrays.fill(types, String.class);
                return (T) Class.forName(className.substring(0, open)).getDeclaredConstructor(types)
                        .newInstance((Object[]) args);
            }
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
