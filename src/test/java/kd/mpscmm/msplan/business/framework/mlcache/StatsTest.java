/*
 * Checks the rate and average getters of CacheStats and StorageStats, including that each returns
 * 0.0 before anything is recorded.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 缓存与二级存储统计：命中率、平均耗时，无记录时为 0.0
 */
public class StatsTest {

    @Test
    public void cacheStatsRatesFromRecordedValues() {
        CacheStats stats = new CacheStats();
        assertEquals(0.0, stats.hitRate(), 0);
        assertEquals(0.0, stats.avgLoadTime(), 0);
        assertEquals(0.0, stats.avgGetTime(), 0);

        for (int i = 0; i < 3; i++) {
            stats.addHit();
        }
        stats.addMiss();
        stats.addLoadSuccess(3);
        stats.addLoadFailure();
        stats.addLoadTime(200);
        stats.addGetTime(100);

        // Three hits and one miss give 3/4. The expected averages 50.0 and 25.0 are the recorded
        // 200 and 100 each divided by four, and the snapshot holds the same hit rate as a boxed
        // value.
        assertEquals(0.75, stats.hitRate(), 0);
        assertEquals(50.0, stats.avgLoadTime(), 0);
        assertEquals(25.0, stats.avgGetTime(), 0);
        assertEquals(0.75, stats.snapshot().get("hitRate"));
    }

    @Test
    public void storageStatsRatesFromRecordedReads() {
        StorageStats stats = new StorageStats();
        assertEquals(0.0, stats.getHitRate(), 0);
        assertEquals(0.0, stats.getAvgReadLatencyMs(), 0);

        // The three reads average 2,000,000, reported as 2.0 ms. The 9,000,000 write changes
        // neither figure, and two hits in three reads give 2/3.
        stats.recordRead(1_000_000, true);
        stats.recordRead(2_000_000, false);
        stats.recordRead(3_000_000, true);
        stats.recordWrite(9_000_000);

        assertEquals(2.0 / 3, stats.getHitRate(), 1e-9);
        assertEquals(2.0, stats.getAvgReadLatencyMs(), 0);
    }
}
