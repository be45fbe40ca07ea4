/*
 * Produces a ComboProp through the shared init call, then copies the definition's combo items onto
 * it so the list has its choices.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

/**
 * 下拉列表字段创建器
 */
public class ComboDynamicFieldCreator extends DynamicFieldCreator {

    public ComboDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        ComboProp comboProp = init(new ComboProp());
        comboProp.setComboItems(dynamicFieldBo.getComboItems());
        return comboProp;
    }
}
