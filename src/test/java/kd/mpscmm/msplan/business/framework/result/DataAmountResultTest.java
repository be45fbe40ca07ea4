/*
 * Checks that merging adds another result's amounts into this one key by key without touching the
 * other result, and that an unknown key reads as 0.
 */
package kd.mpscmm.msplan.business.framework.result;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DataAmountResultTest {

    @Test
    public void mergeSumsPerKeyAndLeavesArgumentUnchanged() {
        DataAmountResult result = new DataAmountResult();
        result.sumDataAmount("a", 5);
        result.sumDataAmount("a", 3);
        DataAmountResult other = new DataAmountResult();
        other.setDataAmount("a", 2);
        other.setDataAmount("b", 4);

        result.merge(other);

        Map<String, Integer> expected = new HashMap<>();
        expected.put("a", 10);
        expected.put("b", 4);
        // Key a is 5 + 3 from sumDataAmount plus 2 merged in, giving 10. Key b exists only in
        // other and is copied over as 4.
        assertEquals(expected, result.getDataAmountMap());
        assertEquals(2, other.getDataAmount("a"));
        assertEquals(0, other.getDataAmount("c"));
    }
}
