/*
 * 宿主平台（kd.bos）的替身：可关闭、可遍历的查询结果，列序与选择字段一致。
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(DynamicObjectCollection source) {
        for (DynamicObject item : source) {
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
                values.add(item.get(property.getName()));
            }
            rows.add(new Row(values));
        }
    }

    /**
     * Rows can be iterated any number of times here, while the platform's data set is consumed by
     * a single pass.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
