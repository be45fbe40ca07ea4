/*
 * 宿主平台（kd.bos）的替身：平铺查询，在 StandInHost 的记录上执行（见 StandInQuery）。
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.StandInQuery;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StandInQuery.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return StandInQuery.query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StandInQuery.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // algoKey is ignored and all rows are queried at once, unlike the platform, whose DataSet
        // streams rows and must be closed.
        return new DataSet(StandInQuery.query(entityName, selectFields, filters, orderBys));
    }
}
