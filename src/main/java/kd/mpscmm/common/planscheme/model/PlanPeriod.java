/*
 * Represents one display period as a start and end date, with optional period type and show type
 * codes and a completeness flag. name, endDate and periodType are fixed when the object is built.
 * startDate, showType and complete can still change afterwards.
 */
package kd.mpscmm.common.planscheme.model;

import java.util.Date;

/**
 * 计划展示期间
 */
public class PlanPeriod {

    /**
     * 期间名称
     */
    private String name;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 周期类型，见 PlanPeriodEnum
     */
    private String periodType;

    /**
     * 展示方式，见 PlanPeriodShowTypeEnum
     */
    private String showType;

    /**
     * 是否完整期间（开始日期被截断时为 false）
     */
    private boolean complete = true;

    public PlanPeriod(String name, Date startDate, Date endDate, String periodType) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodType = periodType;
    }

    /**
     * Leaves periodType null; WorkbenchExample builds its single period this way.
     */
    public PlanPeriod(String name, Date startDate, Date endDate) {
        this(name, startDate, endDate, null);
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Changing the start date does not touch complete, so a caller that trims the start must clear
     * the flag itself.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodType() {
        return periodType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
