/*
 * Runs FormulaValidator over a map of indicator numbers to formulas, together with already saved
 * formulas and the set of known indicator numbers. Each case checks validity and the ordered list
 * of errors, where every error carries an indicator number and a type. The formulas helper builds
 * a TreeMap, so formulas are supplied in number order, and the expected error order follows it.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

import kd.mpscmm.msplan.business.planworkbench.formula.FormulaEngine;

public class FormulaValidatorTest {

    private final FormulaValidator validator = new FormulaValidator(FormulaEngine.getInstance());
    private final Set<String> numbers = new HashSet<>(Arrays.asList("A", "B", "C", "D", "X", "Y"));

    /**
     * Arguments alternate between number and formula.
     */
    private static Map<String, String> formulas(String... numberAndFormula) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < numberAndFormula.length; i += 2) {
            map.put(numberAndFormula[i], numberAndFormula[i + 1]);
        }
        return map;
    }

    /**
     * C reads itself only through PREV, and D reads itself as CVG demand. X holds only a blank
     * formula, and B is the saved formula that C and D may read.
     */
    @Test
    public void acceptsGoodFormulas() {
        // 自引用只出现在跨期参数里，不构成循环
        FormulaValidationResult result = validator.validate(
                formulas("C", "${A}*2+PREV(${C})", "D", "CVG(${C}, ${D}, 999)+${B}", "X", " "),
                formulas("B", "${A}-1"), numbers);
        assertTrue(result.isValid());
        assertTrue(result.getErrors().isEmpty());
        // With null saved formulas and null numbers, the unknown ${Q} is not reported.
        assertTrue(validator.validate(formulas("C", "${Q}"), null, null).isValid());
    }

    /**
     * The errors are a trailing operator, an unknown function, a constant inside PREV, a cover of
     * 2.5 in CVG, and the unknown Z. D gets two errors, with the argument error first.
     */
    @Test
    public void reportsEachErrorWithItsIndicator() {
        Map<String, String> toCheck = formulas("A", "${B}+", "B", "FOO(${C})", "C", "PREV(1)",
                "D", "CVG(${A}, ${B}, 2.5)+${Z}", "X", "${Y}+1");
        // X reads Y and the saved Y reads X, so the cycle spans both maps. It is reported once, as
        // the last error, with no indicator number.
        FormulaValidationResult result = validator.validate(toCheck, formulas("Y", "${X}*2"), numbers);
        assertFalse(result.isValid());
        assertEquals(Arrays.asList("A SYNTAX", "B UNKNOWN_FUNCTION", "C INVALID_FUNCTION_ARGS",
                "D INVALID_FUNCTION_ARGS", "D UNKNOWN_VARIABLE", "null CIRCULAR_DEPENDENCY"), describe(result));
        String cycle = result.getErrors().get(5).getMessage();
        // The message lists the cycle members, in either order.
        assertTrue(cycle, cycle.contains("[X, Y]") || cycle.contains("[Y, X]"));
        // 待校验公式之间的循环
        assertEquals(Arrays.asList("null CIRCULAR_DEPENDENCY"),
                describe(validator.validate(formulas("X", "${Y}", "Y", "${X}+PREV(${Y})"), null, null)));
    }

    private static List<String> describe(FormulaValidationResult result) {
        List<String> list = new ArrayList<>();
        for (ValidationError error : result.getErrors()) {
            list.add(error.getIndicatorNumber() + " " + error.getType());
        }
        return list;
    }
}
