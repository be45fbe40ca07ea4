/*
 * Checks DateRangeAggregator.aggregate over a date-keyed map with both range ends inclusive, for
 * the SUM and LAST aggregation types; day(d) is d whole days after the epoch.
 */
package kd.mpscmm.msplan.business.planworkbench.aggregate;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.Test;

import kd.mpscmm.common.enums.KeyIndicatorAggTypeEnum;

public class DateRangeAggregatorTest {

    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    @Test
    public void aggregatesSumAndLastOverInclusiveRange() {
        NavigableMap<Date, BigDecimal> values = new TreeMap<>();
        values.put(day(1), new BigDecimal("5"));
        values.put(day(3), new BigDecimal("7"));
        values.put(day(5), new BigDecimal("9"));
        values.put(day(6), null);
        // assertEquals on BigDecimal also compares scale, so the sum must be exactly 12. That is 5
        // on day 1 plus 7 on day 3, with both ends of the range included.
        assertEquals(new BigDecimal("12"), DateRangeAggregator.aggregate(values, day(1), day(3), KeyIndicatorAggTypeEnum.SUM));
        // Day 2 to day 6 takes 7 and 9, and the null on day 6 adds nothing, giving 16.
        assertEquals(new BigDecimal("16"), DateRangeAggregator.aggregate(values, day(2), day(6), KeyIndicatorAggTypeEnum.SUM));
        assertEquals(new BigDecimal("7"), DateRangeAggregator.aggregate(values, day(1), day(4), KeyIndicatorAggTypeEnum.LAST));
        // LAST takes the entry on the latest date in the range even when its value is null, and
        // that null comes back as ZERO rather than the earlier 9.
        assertEquals(BigDecimal.ZERO, DateRangeAggregator.aggregate(values, day(1), day(6), KeyIndicatorAggTypeEnum.LAST));
        // no data in range
        assertEquals(BigDecimal.ZERO, DateRangeAggregator.aggregate(values, day(7), day(9), KeyIndicatorAggTypeEnum.SUM));
        assertEquals(BigDecimal.ZERO, DateRangeAggregator.aggregate(new TreeMap<Date, BigDecimal>(), day(1), day(9), KeyIndicatorAggTypeEnum.LAST));
    }
}
