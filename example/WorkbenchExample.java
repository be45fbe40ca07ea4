/*
 * Runs the plan workbench calculation end to end on a tiny data set. It loads one measure unit
 * record through StandInHost, then defines an input indicator A and a formula indicator B that
 * reads A. It also builds one planning period and two dimension groups that carry daily values of
 * A. PlanWorkbenchCalculationOrchestrator.calculate takes the group iterator, the indicators, the
 * periods and a precision resolver built from the same indicators. It passes each group's results
 * to the callback, which prints them.
 */
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import kd.bos.standin.StandInHost;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.DefaultUnitPrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.PlanWorkbenchCalculationOrchestrator;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.DimGroupData;

/**
 * 示例：宿主的一份计量单位数据装入替身后，计算计划看板两个维度分组的关键数据，按天打印。
 * 运行：mvn -q test-compile exec:java
 */
public class WorkbenchExample {

    public static void main(String[] args) throws Exception {
        // 宿主的部分：计量单位“件”，精度 2，四舍五入
        StandInHost.load("{\"entities\": {\"bd_measureunits\": {\"fields\": {\"number\": \"text\","
                + " \"precision\": \"int\", \"precisionaccount\": \"text\"}}},"
                + " \"records\": {\"bd_measureunits\": [{\"id\": 1, \"number\": \"pcs\", \"precision\": 2,"
                + " \"precisionaccount\": \"1\"}]}}");

        Keyindicator demand = indicator(1L, "A", null);
        // B is the only indicator with a formula, so only B is typed SYS_CALC; A's values come
        // from the groups' daily data.
        Keyindicator plan = indicator(2L, "B", "${A}*2+PREV(${A})/3");
        List<Keyindicator> indicators = Arrays.asList(demand, plan);

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<PlanPeriod> periods = Arrays.asList(
                new PlanPeriod("W1", day.parse("2026-12-14"), day.parse("2026-12-17")));

        // M-001 carries three daily values of A and M-002 carries two; days without a value simply
        // have no map entry.
        List<DimGroupData> groups = Arrays.asList(
                group("M-001", day, "2026-12-14", "10", "2026-12-15", "20", "2026-12-16", "5"),
                group("M-002", day, "2026-12-15", "7", "2026-12-17", "1"));

        PlanWorkbenchCalculationOrchestrator.calculate(groups.iterator(), indicators, periods,
                new DefaultUnitPrecisionResolver(indicators), (dimKey, dailyData) -> {
                    System.out.println(dimKey);
                    dailyData.forEach((number, values) -> values.forEach((date, value) ->
                            System.out.println("  " + number + " " + day.format(date) + " " + value.toPlainString())));
                });
    }

    /**
     * type is set only when a formula is given, so a null formula leaves type null; every
     * indicator shares unit id 1.
     */
    private static Keyindicator indicator(Long id, String number, String formula) {
        Keyindicator indicator = new Keyindicator();
        indicator.setId(id);
        indicator.setNumber(number);
        indicator.setFormula(formula);
        if (formula != null) {
            indicator.setType(KeyIndicatorTypeEnum.SYS_CALC.getValue());
        }
        indicator.setDefaultunit(1L);
        indicator.setUnittype("bd_measureunits");
        return indicator;
    }

    /**
     * Reads alternating date and value strings as pairs, so the M-001 call's six strings become
     * three map entries; an odd count makes dateValues[i + 1] run past the end.
     */
    private static DimGroupData group(String dimKey, SimpleDateFormat day, String... dateValues) throws Exception {
        // A TreeMap keeps the days ascending whatever order the pairs were passed in.
        NavigableMap<Date, BigDecimal> values = new TreeMap<>();
        for (int i = 0; i < dateValues.length; i += 2) {
            values.put(day.parse(dateValues[i]), new BigDecimal(dateValues[i + 1]));
        }
        Map<String, NavigableMap<Date, BigDecimal>> dailyData = new LinkedHashMap<>();
        dailyData.put("A", values);
        return new DimGroupData(dimKey, dailyData);
    }
}
