/*
 * Drives PlanWorkbenchCalculationOrchestrator, which fills SYS_CALC key indicators from their
 * formulas for each dimension group over the days of the plan periods. calculate takes groups from
 * an iterator and hands each key and its daily data to a callback. prepare checks and orders the
 * formulas once into a PreparedContext, which calculateOne then applies to one group in place. The
 * PrecisionResolver rounds each indicator's values, and a formula reads the rounded values of
 * indicators computed before it.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.PrecisionConfig;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.PrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.DimGroupData;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.PreparedContext;

public class PlanWorkbenchCalculationOrchestratorTest {

    /**
     * Only indicators of this type have their formulas run; a formula on an indicator of type "M"
     * is ignored.
     */
    private static final String SYS_CALC = KeyIndicatorTypeEnum.SYS_CALC.getValue();

    /** C 取整（截取），其余默认精度 */
    private static final PrecisionResolver RESOLVER = number -> "C".equals(number)
            ? new PrecisionConfig(0, RoundingMode.DOWN) : PrecisionConfig.DEFAULT;

    private static Date day(int d) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-0" + d);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Keyindicator ki(long id, String number, String type, String formula) {
        Keyindicator ki = new Keyindicator();
        ki.setId(id);
        ki.setNumber(number);
        ki.setType(type);
        ki.setFormula(formula);
        return ki;
    }

    /** B 依赖 C，列在 C 之前 */
    private static List<Keyindicator> indicators(String formulaB, String formulaC) {
        return Arrays.asList(ki(1, "A", "M", null), ki(2, "B", SYS_CALC, formulaB), ki(3, "C", SYS_CALC, formulaC));
    }

    /** 期间乱序且不相邻：1 日与 3~4 日 */
    private static List<PlanPeriod> periods() {
        return Arrays.asList(new PlanPeriod("P2", day(3), day(4)), new PlanPeriod("P1", day(1), day(1), "D"));
    }

    /**
     * Values map to days 1, 2 and so on by position, and a null leaves that day without an entry.
     */
    private static DimGroupData group(String key, String... valuesOfA) {
        NavigableMap<Date, BigDecimal> a = new TreeMap<>();
        for (int i = 0; i < valuesOfA.length; i++) {
            if (valuesOfA[i] != null) {
                a.put(day(i + 1), new BigDecimal(valuesOfA[i]));
            }
        }
        Map<String, NavigableMap<Date, BigDecimal>> data = new HashMap<>();
        data.put("A", a);
        return new DimGroupData(key, data);
    }

    /**
     * Lists an indicator's entries in date order as day-of-month=value, with trailing zeros
     * dropped.
     */
    private static List<String> values(Map<String, NavigableMap<Date, BigDecimal>> data, String number) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<Date, BigDecimal> e : data.get(number).entrySet()) {
            list.add(new SimpleDateFormat("d").format(e.getKey()) + "=" + e.getValue().stripTrailingZeros().toPlainString());
        }
        return list;
    }

    @Test
    public void calculatesEveryGroupInDependencyOrder() {
        final Map<String, Map<String, NavigableMap<Date, BigDecimal>>> out = new LinkedHashMap<>();
        // g1 has A values 1.5, 2.5, none and 1.2, so C = ${A}*2+PREV(${A}) gives 3+0, 5+1.5, 0+2.5
        // and 2.4+0, with a missing day counting as 0. Through out::put, groups land in the order
        // the iterator gives them.
        PlanWorkbenchCalculationOrchestrator.calculate(
                Arrays.asList(group("g1", "1.5", "2.5", null, "1.2"), group("g2", "10")).iterator(),
                indicators("${C}+1", "${A}*2+PREV(${A})"), periods(), RESOLVER, out::put);
        assertEquals(Arrays.asList("g1", "g2"), new ArrayList<>(out.keySet()));
        // C: 3, 6.5, 2.5, 2.4 截取为整数后，B 读到的是取整后的 C
        assertEquals(Arrays.asList("1=3", "2=6", "3=2", "4=2"), values(out.get("g1"), "C"));
        // B = C+1 is computed on the truncated C values 3, 6, 2 and 2. Day 2 is computed although
        // no period covers it.
        assertEquals(Arrays.asList("1=4", "2=7", "3=3", "4=3"), values(out.get("g1"), "B"));
        // g2 has A only on day 1, so C is 20, 10, 0 and 0, and B adds one to each.
        assertEquals(Arrays.asList("1=21", "2=11", "3=1", "4=1"), values(out.get("g2"), "B"));
        // B uses the default precision, which keeps scale 10 even for whole values.
        assertEquals(10, out.get("g1").get("B").firstEntry().getValue().scale());
    }

    @Test
    public void prepareOnceThenCalculateOne() {
        PreparedContext prepared = PlanWorkbenchCalculationOrchestrator.prepare(
                indicators("${C}-PREV(${B})", "${A}*3"), periods());
        // Only the formula indicators B and C are sorted. C comes first because B reads it, even
        // though B is listed first.
        assertEquals(Arrays.asList("C", "B"), prepared.getSortedNumbers());
        // Periods on day 1 and on days 3 to 4 give four dates, day 2 included.
        assertEquals(4, prepared.getAllDates().size());
        DimGroupData g = group("g", "1", "2");
        // A null resolver is accepted, and the returned map is the group's own daily data, filled
        // in place.
        assertSame(g.getDailyData(), PlanWorkbenchCalculationOrchestrator.calculateOne(prepared, g, null));
        // C is 3, 6, 0 and 0. B = C-PREV(B) reads its own earlier result, giving 3-0, 6-3, 0-3 and
        // 0-(-3).
        assertEquals(Arrays.asList("1=3", "2=3", "3=-3", "4=3"), values(g.getDailyData(), "B"));
    }

    @Test
    public void groupsPassThroughWithoutFormulas() {
        // B has a blank formula, and C has a formula but type "M", so neither is calculated.
        List<Keyindicator> noFormula = Arrays.asList(ki(1, "A", "M", null), ki(2, "B", SYS_CALC, " "),
                ki(3, "C", "M", "${A}*2"));
        DimGroupData g = group("g", "1");
        final List<Object> out = new ArrayList<>();
        PlanWorkbenchCalculationOrchestrator.calculate(Arrays.asList(g).iterator(), noFormula, periods(), RESOLVER,
                (key, data) -> out.addAll(Arrays.asList(key, data)));
        // The callback gets the group's own map, which still holds only A.
        assertEquals(Arrays.asList("g", g.getDailyData()), out);
        assertEquals(1, g.getDailyData().size());
        PreparedContext prepared = PlanWorkbenchCalculationOrchestrator.prepare(noFormula, periods());
        PlanWorkbenchCalculationOrchestrator.calculateOne(prepared, g, RESOLVER);
        assertEquals(Arrays.asList("1=1"), values(g.getDailyData(), "A"));
        assertEquals(1, g.getDailyData().size());
    }

    @Test
    public void rejectsBadFormulaSets() {
        // Each pair is a (B, C) formula pair: a syntax error, an unknown function, the unknown Z,
        // and B and C reading each other. prepare must throw for every pair.
        String[][] bad = {{"${C}+", "1"}, {"FOO(${C})", "1"}, {"${C}+${Z}", "1"}, {"${C}", "${B}*2"}};
        for (String[] formulas : bad) {
            try {
                PlanWorkbenchCalculationOrchestrator.prepare(indicators(formulas[0], formulas[1]), periods());
                fail(formulas[0]);
            } catch (KDBizException expected) {
                // expected
            }
        }
    }
}
