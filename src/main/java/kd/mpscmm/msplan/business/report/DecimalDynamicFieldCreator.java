/*
 * Produces a DecimalProp configured only by the shared init call; no scale or precision is set
 * here.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;

/**
 * 小数字段创建器
 */
public class DecimalDynamicFieldCreator extends DynamicFieldCreator {

    public DecimalDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new DecimalProp());
    }
}
