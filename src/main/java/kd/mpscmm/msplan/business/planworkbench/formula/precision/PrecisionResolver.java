package kd.mpscmm.msplan.business.planworkbench.formula.precision;

/**
 * 精度解析接口。
 * <p>
 * 根据指标编码解析最终使用的精度配置。
 * 默认实现为 {@link DefaultUnitPrecisionResolver}，基于指标绑定的单位取精度。
 * </p>
 */
@FunctionalInterface
public interface PrecisionResolver {

    /**
     * 根据指标编码解析精度配置。
     *
     * @param indicatorNumber 指标编码
     * @return 精度配置（含 scale 和 RoundingMode）
     */
    PrecisionConfig resolve(String indicatorNumber);
}
