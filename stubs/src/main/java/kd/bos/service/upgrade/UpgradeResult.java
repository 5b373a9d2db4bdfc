// Stand-in of the host platform's API (not the real platform): the result of an upgrade service.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
