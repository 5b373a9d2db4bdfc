// Stand-in of the host platform's API (not the real platform): which application parameters to
// read: an application and an org.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
