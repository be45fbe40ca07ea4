/*
 * Immutable pair of decimal places and rounding mode that apply uses to rescale a value. For
 * example, scale 2 with HALF_UP turns 2.345 into 2.35 and 5 into 5.00.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.precision;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精度配置：小数位数 + 舍入方式。
 */
public class PrecisionConfig {

    /**
     * 默认精度：10 位小数，四舍五入。
     */
    public static final PrecisionConfig DEFAULT = new PrecisionConfig(10, RoundingMode.HALF_UP);

    private final int scale;
    private final RoundingMode roundingMode;

    public PrecisionConfig(int scale, RoundingMode roundingMode) {
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    /**
     * 按本配置的小数位数和舍入方式处理数值。
     *
     * @param value 原值
     * @return 处理后的值
     */
    public BigDecimal apply(BigDecimal value) {
        // setScale returns a new BigDecimal and leaves the argument unchanged; a null value throws
        // NullPointerException.
        return value.setScale(scale, roundingMode);
    }
}
