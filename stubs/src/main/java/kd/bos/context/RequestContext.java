/*
 * Stand-in of the host platform's request context: the current user (set by the start) and the
 * language of this machine.
 */
package kd.bos.context;

import java.util.Locale;

/**
 * 请求上下文替身
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Locale getLang() {
        return Locale.getDefault();
    }
}
