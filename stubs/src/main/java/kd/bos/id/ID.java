/*
 * 宿主平台（kd.bos）的替身：本进程内唯一、递增的长整型主键。
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 16);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36).toUpperCase();
    }
}
