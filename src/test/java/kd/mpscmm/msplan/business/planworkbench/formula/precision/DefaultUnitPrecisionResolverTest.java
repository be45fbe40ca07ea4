/*
 * Loads three bd_measureunits records, each with a precision and a precisionaccount, and builds a
 * DefaultUnitPrecisionResolver from key indicators tied to those units. Each test applies the
 * PrecisionConfig that resolve returns for an indicator number to sample values. Indicators whose
 * unit cannot be used get the shared PrecisionConfig.DEFAULT.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.precision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.StandInHost;
import kd.mpscmm.common.planscheme.model.Keyindicator;

public class DefaultUnitPrecisionResolverTest {

    private static final String UNITS = "{'entities':{'bd_measureunits':{'fields':{'precision':'int','precisionaccount':'text'}}},"
            + "'records':{'bd_measureunits':[{'id':1,'precision':2,'precisionaccount':'1'},"
            + "{'id':2,'precision':1,'precisionaccount':'2'},{'id':3,'precision':1,'precisionaccount':'3'}]}}";

    private DefaultUnitPrecisionResolver resolver;

    private static Keyindicator ki(String number, Long unit, String unitType) {
        Keyindicator ki = new Keyindicator();
        ki.setNumber(number);
        ki.setDefaultunit(unit);
        ki.setUnittype(unitType);
        return ki;
    }

    @Before
    public void setUp() {
        StandInHost.clear();
        StandInHost.load(UNITS.replace('\'', '"'));
        // The list covers units 1 to 3, an indicator with no unit, one whose unit type is not
        // bd_measureunits, and one pointing at unit 99, which has no record.
        resolver = new DefaultUnitPrecisionResolver(Arrays.asList(ki("HALF", 1L, "bd_measureunits"),
                ki("DOWN", 2L, "bd_measureunits"), ki("UP", 3L, "bd_measureunits"), ki("NOUNIT", null, "bd_measureunits"),
                ki("OTHER", 1L, "bd_currency"), ki("MISSING", 99L, "bd_measureunits")));
    }

    @After
    public void tearDown() {
        StandInHost.clear();
    }

    private String apply(String number, String value) {
        return resolver.resolve(number).apply(new BigDecimal(value)).toPlainString();
    }

    @Test
    public void resolvesScaleAndRoundingFromMeasureUnit() {
        // Unit 1 has precision 2 and rounds half away from zero, so 1.255 and -1.255 become 1.26
        // and -1.26. Unit 2 cuts toward zero and unit 3 rounds away from zero, both at one
        // decimal.
        assertEquals("1.26", apply("HALF", "1.255"));
        assertEquals("-1.26", apply("HALF", "-1.255"));
        assertEquals("1.2", apply("DOWN", "1.29"));
        assertEquals("-1.2", apply("DOWN", "-1.29"));
        assertEquals("1.3", apply("UP", "1.21"));
        assertEquals("-1.3", apply("UP", "-1.21"));
    }

    @Test
    public void fallsBackToDefault() {
        for (String number : new String[] {"NOUNIT", "OTHER", "MISSING", "UNKNOWN"}) {
            // assertSame shows the fallback is the DEFAULT instance itself in four cases: a
            // missing unit, another unit type, an absent unit record, or an unknown indicator
            // number.
            assertSame(number, PrecisionConfig.DEFAULT, resolver.resolve(number));
        }
        // DEFAULT keeps ten decimals and rounds the trailing 5 in the eleventh place up.
        assertEquals("0.3333333334", PrecisionConfig.DEFAULT.apply(new BigDecimal("0.33333333335")).toPlainString());
    }
}
