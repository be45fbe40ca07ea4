/*
 * Produces a DateTimeProp for the field definition, configured only by the shared init call with
 * no type-specific settings added.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;

/**
 * 日期时间字段创建器
 */
public class DateTimeDynamicFieldCreator extends DynamicFieldCreator {

    public DateTimeDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new DateTimeProp());
    }
}
