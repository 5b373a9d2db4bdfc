// Stand-in of the host platform's API (not the real platform): an in-process event bus. The
// subscribers of an event are bound in the bindings file ("events": {name: [classes]}); each is a
// java.util.function.Consumer<String> handed the event's text.
package kd.bos.servicehelper.workflow;

import java.util.function.Consumer;

import kd.bos.host.Bindings;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        for (Object cls : Bindings.list("events", eventNumber)) {
            Consumer<String> subscriber = Bindings.create((String) cls);
            subscriber.accept(variables);
        }
    }
}
