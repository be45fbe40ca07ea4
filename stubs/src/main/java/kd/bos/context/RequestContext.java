/*
 * 宿主平台（kd.bos）的替身：当前线程的请求上下文，带租户与账套。
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * Tenant and account come from system properties, not from a logged-in request as on the
     * platform.
     */
    private final String tenantId = System.getProperty("kd.tenantId", "tenant");

    private final String accountId = System.getProperty("kd.accountId", "account");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
