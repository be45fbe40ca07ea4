/*
 * Reduces date-keyed daily values within an inclusive range to a single total, using either a sum
 * or the value of the latest date present.
 */
package kd.mpscmm.msplan.business.planworkbench.aggregate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;

import kd.mpscmm.common.enums.KeyIndicatorAggTypeEnum;

/**
 * 时间维度聚合器
 *
 * <p>
 * 从 NavigableMap&lt;Date, BigDecimal&gt; 按时间范围（含首尾）聚合到单个 BigDecimal。
 *
 * <h3>聚合类型</h3>
 * <ul>
 *   <li>SUM：区间内各日之和</li>
 *   <li>LAST：区间末尾那天的值（无数据则 ZERO）</li>
 *   <li>其他类型：ZERO</li>
 * </ul>
 */
public final class DateRangeAggregator {

	private DateRangeAggregator() {
	}

	/**
	 * Returns ZERO when the map is null or empty, when the range holds no dates, or when aggType
	 * is neither SUM nor LAST.
	 */
	public static BigDecimal aggregate(NavigableMap<Date, BigDecimal> dailyValues, Date periodStart, Date periodEnd,
			KeyIndicatorAggTypeEnum aggType) {
		if (dailyValues == null || dailyValues.isEmpty()) {
			return BigDecimal.ZERO;
		}
		// Both ends are inclusive. If periodStart is after periodEnd, subMap throws
		// IllegalArgumentException.
		NavigableMap<Date, BigDecimal> subMap = dailyValues.subMap(periodStart, true, periodEnd, true);
		if (subMap.isEmpty()) {
			return BigDecimal.ZERO;
		}

		// A null aggType makes the enum switch throw NullPointerException.
		switch (aggType) {
			case SUM:
				return sum(subMap);
			case LAST:
				return last(subMap);
			default:
				return BigDecimal.ZERO;
		}
	}

	/**
	 * Null values are skipped: {1st=5, 2nd=null, 3rd=7} over 1st..3rd gives 12.
	 */
	private static BigDecimal sum(NavigableMap<Date, BigDecimal> subMap) {
		BigDecimal total = BigDecimal.ZERO;
		for (BigDecimal val : subMap.values()) {
			if (val != null) {
				total = total.add(val);
			}
		}
		return total;
	}

	/**
	 * Takes the latest date that holds data, not the period end itself: {1st=5, 3rd=7} over
	 * 1st..2nd gives 5.
	 */
	private static BigDecimal last(NavigableMap<Date, BigDecimal> subMap) {
		Map.Entry<Date, BigDecimal> lastEntry = subMap.lastEntry();
		if (lastEntry == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal val = lastEntry.getValue();
		return val != null ? val : BigDecimal.ZERO;
	}

}
