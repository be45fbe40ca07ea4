/*
 * Plain holder that pairs a data source configuration id with its source bill code; Keyindicator
 * keeps a list of these in dsConfigs.
 */
package kd.mpscmm.common.planscheme.model;

/**
 * 关键指标的数据源配置
 */
public class DsConfig {

    /**
     * 数据源配置ID
     */
    private Long id;

    /**
     * 来源单据编码
     */
    private String srcbill;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSrcbill() {
        return srcbill;
    }

    public void setSrcbill(String srcbill) {
        this.srcbill = srcbill;
    }
}
