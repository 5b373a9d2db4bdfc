// Stand-in of the host platform's API (not the real platform): the import log: messages by file row, failed bills.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer row, String msg) {
        messages.add("row " + row + ": " + msg);
        return this;
    }

    public ImportLogger log(Integer row, Throwable e) {
        return log(row, String.valueOf(e));
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** Rows read: the stand-in does not count them. */
    public ImportLogger signTotalRow(int rows) {
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
