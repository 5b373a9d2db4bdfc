package kd.scmc.im;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Store;

/** Runs a scenario of src/test/resources/scenarios through the host runner and gives its output. */
public final class Scenarios {
    private Scenarios() {
    }

    public static String run(String name) {
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HostRunner.run(new String(buf.toByteArray(), StandardCharsets.UTF_8),
                    new PrintStream(out, true, "UTF-8"));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The output of step n of a run, up to the next step. */
    public static String step(String all, int n) {
        int from = all.indexOf("== step " + n + ":");
        int to = all.indexOf("== step " + (n + 1) + ":");
        return all.substring(from, to < 0 ? all.length() : to);
    }

    /** The first row of an entry of a stored bill. */
    public static DynamicObject row(String entity, long id, String entry) {
        return Store.get().find(entity, id).getDynamicObjectCollection(entry).get(0);
    }
}
