/*
 * Produces a BigIntProp for the field definition, set up only through the shared init call with no
 * type-specific settings.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BigIntProp;

/**
 * 长整数字段创建器
 */
public class BigIntegerDynamicFieldCreator extends DynamicFieldCreator {

    public BigIntegerDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new BigIntProp());
    }
}
