/*
 * Holds the daily values of all tags for one statistics dimension key. Each tag key maps to a
 * NavigableMap from date to BigDecimal, so a tag's values can be walked or range-queried in key
 * order. Both fields are plain mutable properties, set through the constructor or setters with no
 * checks.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;

/**
 * 统计维度组数据模型
 * 
 * <p>存储单个统计维度下的所有标签的每日数据。
 * 
 */
public class DimGroupData {

    /**
     * 统计维度Key
     */
    private String dimKey;

    /**
     * 每日数据映射：tagKey -> 有序Map<日期, 数值>
     */
    private Map<String, NavigableMap<Date, BigDecimal>> dailyData;

    /**
     * 默认构造函数
     */
    public DimGroupData() {
    }

    /**
     * 构造函数
     *
     * @param dimKey     统计维度Key
     * @param dailyData  每日数据映射
     */
    public DimGroupData(String dimKey, Map<String, NavigableMap<Date, BigDecimal>> dailyData) {
        this.dimKey = dimKey;
        this.dailyData = dailyData;
    }

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    /**
     * Returns the held map itself, not a copy, so a caller's changes to it alter this object's
     * data.
     */
    public Map<String, NavigableMap<Date, BigDecimal>> getDailyData() {
        return dailyData;
    }

    public void setDailyData(Map<String, NavigableMap<Date, BigDecimal>> dailyData) {
        this.dailyData = dailyData;
    }
}
