/*
 * 宿主平台（kd.bos）的替身：按主键或条件读取 StandInHost 中的记录（返回记录本身，带全部字段），新建数据包。
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInHost;
import kd.bos.standin.StandInQuery;

public class BusinessDataServiceHelper {

    /**
     * Returns the stored record itself, so a field set on it changes what every later load sees;
     * the platform's load methods build a new data package on each call.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return StandInHost.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return StandInHost.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> records = StandInQuery.load(entityName, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return StandInHost.find(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        StandInQuery.load(entityName, filters).forEach(record -> result.put(record.getPkValue(), record));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : load(pks, StandInHost.getEntityType(entityName))) {
            result.put(record.getPkValue(), record);
        }
        return result;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = StandInHost.find(type.getName(), pk);
            if (record != null) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(StandInHost.getEntityType(entityName));
    }
}
