/*
 * Records storage metrics (reads, writes, hits, errors, and summed read and write latencies in
 * nanoseconds) in AtomicLong counters, so several threads can record at once. recordRead and
 * recordWrite each increase a count and add a latency, while recordError only counts. The hit rate
 * and the average read latency are computed from the current totals on each call. snapshot exports
 * the raw totals plus both derived values.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StorageStats {

    private final AtomicLong readCount = new AtomicLong();

    private final AtomicLong writeCount = new AtomicLong();

    private final AtomicLong hitCount = new AtomicLong();

    private final AtomicLong errorCount = new AtomicLong();

    private final AtomicLong totalReadTime = new AtomicLong();

    private final AtomicLong totalWriteTime = new AtomicLong();


    /**
     * A hit is only counted together with a read, so through this method hitCount never exceeds
     * readCount.
     */
    public void recordRead(long latencyNanos, boolean hit) {
        readCount.incrementAndGet();
        if (hit) {
            hitCount.incrementAndGet();
        }
        totalReadTime.addAndGet(latencyNanos);
    }

    public void recordWrite(long latencyNanos) {
        writeCount.incrementAndGet();
        totalWriteTime.addAndGet(latencyNanos);
    }

    public void recordError() {
        errorCount.incrementAndGet();
    }

    /**
     * 命中率
     */
    public double getHitRate() {
        long reads = readCount.get();
        // With zero reads it returns 0.0 rather than dividing by zero.
        return reads > 0 ? (double) hitCount.get() / reads : 0.0;
    }

    /**
     * 平均读取延迟（毫秒）
     */
    public double getAvgReadLatencyMs() {
        long reads = readCount.get();
        // Converts nanoseconds to milliseconds in the divisor: 3 reads totalling 6,000,000 ns give
        // 6,000,000 / 3,000,000.0 = 2.0 ms. Multiplying by a double keeps the product out of long
        // arithmetic.
        return reads > 0 ? totalReadTime.get() / (reads * 1_000_000.0) : 0.0;
    }

    public long getReadCount() {
        return readCount.get();
    }

    public long getWriteCount() {
        return writeCount.get();
    }

    public long getHitCount() {
        return hitCount.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }

    public long getTotalReadTime() {
        return totalReadTime.get();
    }

    public long getTotalWriteTime() {
        return totalWriteTime.get();
    }

    /**
     * 导出为 Map
     */
    public Map<String, Object> snapshot() {
        // Unlike getAvgReadLatencyMs, the raw time totals here stay in nanoseconds.
        Map<String, Object> stats = new HashMap<>();
        stats.put("readCount", readCount.get());
        stats.put("writeCount", writeCount.get());
        stats.put("hitCount", hitCount.get());
        stats.put("errorCount", errorCount.get());
        stats.put("hitRate", getHitRate());
        stats.put("totalReadTime", totalReadTime.get());
        stats.put("totalWriteTime", totalWriteTime.get());
        stats.put("avgReadLatencyMs", getAvgReadLatencyMs());
        return stats;
    }
}
