/*
 * 宿主平台（kd.bos）的替身：基础资料的组织过滤，取创建组织（createorg）为该组织的记录。
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * Ignores entityName, while the platform builds this filter from the entity's control
     * strategy.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
