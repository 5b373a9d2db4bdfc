// Stand-in of the host platform's API (not the real platform): who and where the current request
// runs as, one per thread. A thread without one gets a new one.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private long orgId;
    private String accountId = "host";
    private Lang lang = Lang.zh_CN;

    /** The context of this thread. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes a copy of rc the context of this thread. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext c = rc.copy();
        CURRENT.set(c);
        return c;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.accountId = accountId;
        c.lang = lang;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }
}
