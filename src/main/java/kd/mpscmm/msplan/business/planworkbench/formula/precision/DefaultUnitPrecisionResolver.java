/*
 * Looks up rounding settings for an indicator code: the constructor indexes the given indicators
 * by code into a unit reference, and resolve uses that map to pick a PrecisionConfig. Only units
 * of type bd_measureunits are loaded, through BusinessDataServiceHelper, taking the unit's
 * precision as scale and precisionaccount as rounding mode; every other case returns
 * PrecisionConfig.DEFAULT. Results are kept per unit ID in a HashMap, so indicators sharing a unit
 * load it once.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.precision;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.planscheme.model.Keyindicator;

/**
 * 默认精度解析器实现。
 * <p>
 * 构造时接收指标列表，建立 indicatorNumber → UnitRef 的映射。
 * 调用 {@link #resolve(String)} 时按 UnitRef.unitType 分支：
 * - bd_measureunits：调用 BusinessDataServiceHelper 加载计量单位取精度
 * - 其他类型：降级返回 PrecisionConfig.DEFAULT
 * <p>
 * 计量单位查询结果缓存在内部 HashMap 中，同一单位不重复查询。
 */
public class DefaultUnitPrecisionResolver implements PrecisionResolver {

    /**
     * 指标编码到单位引用的映射。
     */
    private final Map<String, UnitRef> numberToUnitRef;

    /**
     * 计量单位查询缓存：单位 ID → 精度配置。
     */
    private final Map<Long, PrecisionConfig> measureUnitCache = new HashMap<>(8);

    /**
     * 构造默认精度解析器。
     *
     * @param keyIndicators 关键指标列表
     */
    public DefaultUnitPrecisionResolver(List<Keyindicator> keyIndicators) {
        // A null list leaves the map empty, so every resolve returns DEFAULT; indicators lacking a
        // code or default unit are skipped, and a repeated code keeps the last indicator's unit.
        numberToUnitRef = new HashMap<>(keyIndicators == null ? 0 : keyIndicators.size());
        if (keyIndicators != null) {
            for (Keyindicator ki : keyIndicators) {
                if (ki.getNumber() != null && ki.getDefaultunit() != null) {
                    numberToUnitRef.put(ki.getNumber(),
                            new UnitRef(ki.getDefaultunit(), ki.getUnittype()));
                }
            }
        }
    }

    @Override
    public PrecisionConfig resolve(String indicatorNumber) {
        UnitRef ref = numberToUnitRef.get(indicatorNumber);
        if (ref == null) {
            return PrecisionConfig.DEFAULT;
        }
        // The constant is on the left, so a null unit type falls through to DEFAULT.
        if ("bd_measureunits".equals(ref.getUnitType())) {
            return resolveFromMeasureUnit(ref.getUnitId());
        }
        // 其他单位类型降级返回 DEFAULT
        return PrecisionConfig.DEFAULT;
    }

    /**
     * 从计量单位查询精度。
     * 先查内部缓存，命中则直接返回；未命中则通过 BusinessDataServiceHelper 加载并缓存。
     *
     * @param unitId 计量单位 ID
     * @return 精度配置
     */
    private PrecisionConfig resolveFromMeasureUnit(Long unitId) {
        PrecisionConfig cached = measureUnitCache.get(unitId);
        if (cached != null) {
            return cached;
        }
        // 通过 BusinessDataServiceHelper 从缓存加载计量单位
        DynamicObject unitObj = BusinessDataServiceHelper.loadSingleFromCache(
                unitId, "bd_measureunits");
        PrecisionConfig config;
        if (unitObj != null) {
            // A unit with precision 2 and precisionaccount "2" yields scale 2 with DOWN, which
            // would cut 1.239 to 1.23.
            int scale = unitObj.getInt("precision");
            // precisionaccount: "1"=四舍五入, "2"=截取, "3"=进位
            String precisionAccount = unitObj.getString("precisionaccount");
            RoundingMode roundingMode = parsePrecisionAccount(precisionAccount);
            config = new PrecisionConfig(scale, roundingMode);
        } else {
            config = PrecisionConfig.DEFAULT;
        }
        // A unit that was not found is cached as DEFAULT as well, so it is queried only once.
        measureUnitCache.put(unitId, config);
        return config;
    }

    /**
     * 解析精度账户编码为 RoundingMode。
     */
    private RoundingMode parsePrecisionAccount(String precisionAccount) {
        // Null or any code other than "2" or "3" gets HALF_UP, the same as "1".
        if (precisionAccount == null) {
            return RoundingMode.HALF_UP;
        }
        switch (precisionAccount) {
            case "1":
                return RoundingMode.HALF_UP;
            case "2":
                return RoundingMode.DOWN;
            case "3":
                return RoundingMode.UP;
            default:
                return RoundingMode.HALF_UP;
        }
    }
}
