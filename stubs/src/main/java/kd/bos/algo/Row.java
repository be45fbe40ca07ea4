/*
 * 宿主平台（kd.bos）的替身：数据集的一行，按列序号取值。
 */
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<Object> values;

    public Row(List<Object> values) {
        this.values = values;
    }

    public String getString(int index) {
        Object value = values.get(index);
        return value == null ? null : String.valueOf(value);
    }
}
