/*
 * Stand-in of the host platform's URL service: the base URL of this server, a setting (system
 * property kd.base.url) that defaults to this machine.
 */
package kd.bos.url;

/**
 * 站点地址替身
 */
public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("kd.base.url", "http://localhost:8080/ierp");
    }
}
