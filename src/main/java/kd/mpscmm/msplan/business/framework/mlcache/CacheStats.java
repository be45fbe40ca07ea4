/*
 * Accumulates counters for one cache: hits, misses, successful and failed loads, evictions, and
 * summed load and get durations. Callers raise counters through the add methods and read raw
 * totals through the getters. hitRate, avgLoadTime and avgGetTime divide those totals each time
 * they are called. snapshot packs the counts and two of the ratios into a map.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.HashMap;
import java.util.Map;

public class CacheStats {
    private long hitCount = 0;
    private long missCount = 0;
    private long loadSuccessCount = 0;
    private long loadFailureCount = 0;
    private long evictionCount = 0;
    private long totalLoadTime = 0;
    private long totalGetTime = 0;

    /**
     * Sets all seven totals in one call; the no-argument constructor leaves every counter at zero.
     */
    public CacheStats(long hitCount, long missCount, long loadSuccessCount, long loadFailureCount, long evictionCount, long totalLoadTime, long totalGetTime) {
        this.hitCount = hitCount;
        this.missCount = missCount;
        this.loadSuccessCount = loadSuccessCount;
        this.loadFailureCount = loadFailureCount;
        this.evictionCount = evictionCount;
        this.totalLoadTime = totalLoadTime;
        this.totalGetTime = totalGetTime;
    }

    public CacheStats() {
    }

    public void addHit() {
        this.hitCount++;
    }

    public void addMiss() {
        this.missCount++;
    }

    public void addLoadSuccess() {
        this.loadSuccessCount++;
    }

    /**
     * Batch form: adds size to the success count, so loading 10 entries in one call counts as 10
     * successes; a negative size lowers the count.
     */
    public void addLoadSuccess(int size) {
        this.loadSuccessCount += size;
    }

    public void addLoadFailure() {
        this.loadFailureCount++;
    }

    /**
     * Batch counterpart of addLoadFailure, adding size failures in one call.
     */
    public void addLoadFailure(int size) {
        this.loadFailureCount += size;
    }

    public void addEviction() {
        this.evictionCount++;
    }

    public void addLoadTime(long loadTime) {
        this.totalLoadTime += loadTime;
    }

    public void addGetTime(long getTime) {
        this.totalGetTime += getTime;
    }

    public long getHitCount() {
        return hitCount;
    }

    public long getMissCount() {
        return missCount;
    }

    public long getLoadSuccessCount() {
        return loadSuccessCount;
    }

    public long getLoadFailureCount() {
        return loadFailureCount;
    }

    public long getEvictionCount() {
        return evictionCount;
    }

    public long getTotalLoadTime() {
        return totalLoadTime;
    }

    public long getTotalGetTime() {
        return totalGetTime;
    }

    /**
     * 命中率
     */
    public double hitRate() {
        long total = hitCount + missCount;
        // Casting before the division avoids integer division: 3 hits and 1 miss give 0.75, not 0.
        // With no lookups it returns 0 instead of dividing by zero.
        return total > 0 ? (double) hitCount / total : 0;
    }

    /**
     * 加载平均耗时
     */
    public double avgLoadTime() {
        // Averages over every load attempt, failed ones included: a total time of 900 over 2
        // successes and 1 failure gives 300.0.
        long total = loadSuccessCount + loadFailureCount;
        return total > 0 ? (double) totalLoadTime / total : 0;
    }

    /**
     * 获取平均耗时
     */
    public double avgGetTime() {
        // Uses the same hit plus miss denominator as hitRate, so get time is averaged over all
        // lookups, both hits and misses.
        long total = hitCount + missCount;
        return total > 0 ? (double) totalGetTime / total : 0;
    }

    /**
     * 导出为 Map
     */
    public Map<String, Object> snapshot() {
        // A new HashMap is built on each call, with counts as Long values and ratios as Double;
        // avgGetTime, totalGetTime and totalLoadTime are not included.
        Map<String, Object> stats = new HashMap<>();
        stats.put("hitCount", hitCount);
        stats.put("missCount", missCount);
        stats.put("loadSuccessCount", loadSuccessCount);
        stats.put("loadFailureCount", loadFailureCount);
        stats.put("evictionCount", evictionCount);
        stats.put("hitRate", hitRate());
        stats.put("avgLoadTime", avgLoadTime());
        return stats;
    }
}
