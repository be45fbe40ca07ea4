/*
 * Produces a DateProp for the field definition, configured only by the shared init call with
 * nothing date-specific added.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;

/**
 * 日期字段创建器
 */
public class DateDynamicFieldCreator extends DynamicFieldCreator {

    public DateDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new DateProp());
    }
}
