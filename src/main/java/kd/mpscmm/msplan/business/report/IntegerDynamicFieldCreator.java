/*
 * Creator whose createProperty returns a new integer property on every call, named and labelled
 * from the shared DynamicFieldBo.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.IntegerProp;

/**
 * 整数字段创建器
 */
public class IntegerDynamicFieldCreator extends DynamicFieldCreator {

    public IntegerDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new IntegerProp());
    }
}
