// Stand-in of the host platform's API (not the real platform): an in-process event bus. The
// subscribers of an event are bound in the bindings file ("events": {name: [classes]}); each is a
// java.util.function.Consumer<String> handed the event's text. A subscriber runs apart from the
// operation that fired the event: an exception there is logged and goes no further.
package kd.bos.servicehelper.workflow;

import java.util.function.Consumer;

import kd.bos.host.Bindings;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        for (Object cls : Bindings.list("events", eventNumber)) {
            try {
                Consumer<String> subscriber = Bindings.create((String) cls);
                subscriber.accept(variables);
            } catch (RuntimeException e) {
                LogFactory.getLog(EventServiceHelper.class).error("event " + eventNumber + ": " + cls, e);
            }
        }
    }
}
