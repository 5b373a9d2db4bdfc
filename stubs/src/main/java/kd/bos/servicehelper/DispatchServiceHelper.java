// Stand-in of the host platform's API (not the real platform): calls another application's
// service by name. The bindings file's "services" section maps "cloud/app/service" to a class:
// small working replacements in stubs/ for other applications, project classes for this one.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.host.Bindings;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method,
            Object... args) {
        String cls = Bindings.section("services").getString(cloud + "/" + app + "/" + service);
        if (cls == null) {
            throw new IllegalStateException("no service bound for " + cloud + "/" + app + "/" + service);
        }
        Object target = Bindings.create(cls);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable c = e.getCause();
                    throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " on " + cls);
    }
}
