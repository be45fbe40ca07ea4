/*
 * 宿主平台（kd.bos）的替身：应用参数的查询键。
 */
package kd.bos.entity.param;

public class AppParam {

    private String appId;

    private String viewType;

    private Long orgId;

    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }
}
