/*
 * Stand-in of the host platform's user service: the current user of the request context.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * 用户服务替身
 */
public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
