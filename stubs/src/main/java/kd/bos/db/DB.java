/*
 * 宿主平台（kd.bos）的替身：按表批量生成唯一主键。
 */
package kd.bos.db;

import kd.bos.id.ID;

public class DB {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
