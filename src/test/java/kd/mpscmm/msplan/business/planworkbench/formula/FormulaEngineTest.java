/*
 * Parses formulas with the FormulaEngine singleton and evaluates them against one
 * EvaluationContext over a five-day calendar, moving the context to a date index before each
 * evaluation. The context is built from the dates list and data map while both are empty, and load
 * fills those same objects afterwards. The cases cover operator precedence, PREV, CVG, and
 * formulas that must be rejected with KDBizException.
 */
package kd.mpscmm.msplan.business.planworkbench.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.EvaluationContext;

public class FormulaEngineTest {

    private final FormulaEngine engine = FormulaEngine.getInstance();
    private final List<Date> dates = new ArrayList<>();
    private final Map<String, NavigableMap<Date, BigDecimal>> data = new HashMap<>();
    private final EvaluationContext ctx = new EvaluationContext(dates, data);

    /** 5 天；每个变量按天给值，null 表示当天无数据 */
    private void load(String var, String... values) {
        // The calendar is filled only on the first load; later loads find five dates already there
        // and add none.
        for (int i = dates.size(); i < 5; i++) {
            dates.add(new Date(86400000L * i));
        }
        NavigableMap<Date, BigDecimal> map = new TreeMap<>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                map.put(dates.get(i), new BigDecimal(values[i]));
            }
        }
        data.put(var, map);
    }

    private String eval(String formula, int dateIndex) {
        ctx.setCurrentDateIndex(dateIndex);
        // stripTrailingZeros makes the comparison independent of scale, so 16.0000 and 16 both
        // give "16".
        return engine.evaluate(engine.parse(formula), ctx).stripTrailingZeros().toPlainString();
    }

    @Test
    public void evaluatesArithmeticPrevAndCvg() {
        load("A", "5", "10", "20");
        load("B", "4", "3", "3");
        // At index 1, A is 10 and B is 3, and 10+3*2=16 shows that * binds tighter than +.
        assertEquals("16", eval("${A}+${B}*2", 1));
        assertEquals("-3", eval("-(${A}-1)/3", 1));
        // 10-3-4=3 shows left association, since 10-(3-4) would be 11.
        assertEquals("3", eval("${A} - ${B} - 4", 1));
        // B-3 is 0 at index 1, and the division by zero yields 0 instead of throwing.
        assertEquals("0", eval("${A}/(${B}-3)", 1));
        // Index 0 has no previous day, so PREV gives 0. At index 2 it gives A on day 1, which is
        // 10.
        assertEquals("0", eval("PREV(${A})", 0));
        assertEquals("10", eval("PREV(${A})", 2));
    }

    @Test
    public void cvgCountsCoverDaysUntilShortageOrWindowEnd() {
        load("S", "10", "6");
        load("T", "100");
        load("D", "99", "4", "4", "4", null);
        // 10-4-4 covers two days, then 2/4 of the third
        assertEquals("2.5", eval("CVG(${S}, ${D})", 0));
        assertEquals("2.5", eval("CVG(${S}, ${D}, 999)", 0));
        // Demand is counted from the day after the current index, so the 99 on day 0 is never
        // used. From index 1, stock 6 meets the 4 on day 2 and covers 2 of the 4 on day 3, giving
        // 1.5.
        assertEquals("1.5", eval("CVG(${S}, ${D})", 1));
        // never short: the configured cover, else the days left in the window
        assertEquals("999", eval("CVG(${T}, ${D}, 999)", 0));
        // Without a third argument, the cover of 100 is capped at the four days after index 0; day
        // 4 has no demand.
        assertEquals("4", eval("CVG(${T}, ${D})", 0));
        // Index 4 is the last day, so no days are left and the cover is 0.
        assertEquals("0", eval("CVG(${D}, ${S})", 4));
    }

    @Test
    public void rejectsBadFormulas() {
        load("A", "1");
        // Each string breaks one rule. They are, in order: an unknown operator, an unclosed or
        // brace-less reference, unbalanced parentheses, a trailing operator, two operands with no
        // operator, an unknown function, a wrong argument count for PREV or CVG, an expression
        // inside PREV, and a constant as CVG demand. Because eval runs both parse and evaluate,
        // the exception may come from either step.
        String[] bad = {"${A} # 2", "${A", "$A", "(${A}+1", "PREV(${A}", "${A}+", "1 2",
                "FOO(${A})", "PREV(${A}, ${A})", "CVG(${A})", "PREV(${A}+1)", "CVG(${A}, 2)"};
        for (String formula : bad) {
            try {
                eval(formula, 0);
                fail(formula);
            } catch (KDBizException expected) {
                // expected
            }
        }
    }
}
