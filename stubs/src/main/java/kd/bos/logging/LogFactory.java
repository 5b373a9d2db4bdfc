// Stand-in of the host platform's API (not the real platform): loggers that write through
// java.util.logging (to stderr by default).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger jul = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                jul.info(message);
            }

            @Override
            public void error(String message) {
                jul.severe(message);
            }

            @Override
            public void error(Throwable error) {
                jul.log(Level.SEVERE, String.valueOf(error), error);
            }

            @Override
            public void error(String message, Throwable error) {
                jul.log(Level.SEVERE, message, error);
            }
        };
    }
}
