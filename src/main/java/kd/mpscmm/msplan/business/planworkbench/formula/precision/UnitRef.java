/*
 * Immutable pair of a unit ID and unit type; DefaultUnitPrecisionResolver stores one per indicator
 * code and checks the type before loading precision.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.precision;

/**
 * 指标绑定的单位引用，包含单位 ID 和单位类型，供 PrecisionResolver 按类型分支查精度。
 */
public class UnitRef {

    /**
     * 单位 ID。
     */
    private final Long unitId;

    /**
     * 单位类型（如 bd_measureunits）。
     */
    private final String unitType;

    public UnitRef(Long unitId, String unitType) {
        this.unitId = unitId;
        this.unitType = unitType;
    }

    public Long getUnitId() {
        return unitId;
    }

    public String getUnitType() {
        return unitType;
    }
}
