/*
 * Holds an ordered list of plan dates, a movable current-date index, and per-indicator maps from
 * date to value, so formulas can read and write indicator values relative to the current day.
 * Reads turn a day offset plus the index into a date, then look that date up in the indicator's
 * map, and any missing piece yields zero.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.eval;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * 计算上下文：持有日期列 + 按指标Number + 日期 → 值的二维数据。
 * 提供变量取值、时间偏移取值能力。
 */
public class EvaluationContext {

    private final List<Date> allDates;
    private int currentDateIndex;
    /**
     * Held by reference, so setValue writes into the caller's maps, and both the outer map and
     * each inner map must accept writes.
     */
    private final Map<String, NavigableMap<Date, BigDecimal>> dailyData;

    public EvaluationContext(List<Date> allDates, Map<String, NavigableMap<Date, BigDecimal>> dailyData) {
        this.allDates = allDates;
        this.dailyData = dailyData;
        this.currentDateIndex = 0;
    }

    /** 获取当前日期指标值 */
    public BigDecimal getValue(String keyNumber) {
        return getValueAtDayOffset(keyNumber, 0);
    }

    /** 获取指定偏移天数指标值（0=当天，-1=昨天，1=明天） */
    public BigDecimal getValueAtDayOffset(String keyNumber, int dayOffset) {
        // With 3 dates and index 0, offset -1 gives -1 and offset 3 gives 3, both outside the
        // range, so zero is returned instead of an error.
        int targetIndex = currentDateIndex + dayOffset;
        if (targetIndex < 0 || targetIndex >= allDates.size()) {
            return BigDecimal.ZERO;
        }
        Date dateKey = allDates.get(targetIndex);
        NavigableMap<Date, BigDecimal> dateMap = dailyData.get(keyNumber);
        if (dateMap == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal val = dateMap.get(dateKey);
        return val != null ? val : BigDecimal.ZERO;
    }

    /** 设置当前日期指标值 */
    public void setValue(String keyNumber, BigDecimal value) {
        // Unlike reads, the current index is not range-checked here, so it must lie within
        // allDates before a write.
        Date dateKey = allDates.get(currentDateIndex);
        NavigableMap<Date, BigDecimal> dateMap = dailyData.get(keyNumber);
        if (dateMap == null) {
            dateMap = new TreeMap<>();
            dailyData.put(keyNumber, dateMap);
        }
        dateMap.put(dateKey, value);
    }

    /** 设置当前日期索引 */
    public void setCurrentDateIndex(int index) {
        this.currentDateIndex = index;
    }

    public int getCurrentDateIndex() {
        return currentDateIndex;
    }

    public List<Date> getDateColumns() {
        return Collections.unmodifiableList(allDates);
    }

}
