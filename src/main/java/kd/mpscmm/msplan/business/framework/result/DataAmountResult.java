/*
 * Keeps integer amounts per string key in a map. Callers can set a value, add to it, or fold in
 * another result with merge, and any absent key reads as 0.
 */
package kd.mpscmm.msplan.business.framework.result;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataAmountResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Integer> dataAmountMap;

    public DataAmountResult() {
        this.dataAmountMap = new HashMap<>(4);
    }

    public int getDataAmount(String dataKey) {
        return dataAmountMap.getOrDefault(dataKey, 0);
    }

    public void setDataAmount(String dataKey, int dataAmount) {
        dataAmountMap.put(dataKey, dataAmount);
    }

    public void sumDataAmount(String dataKey, int dataAmount) {
        // A missing key starts from 0: calling sumDataAmount("a", 3) twice gives 6. The int sum
        // wraps around if it passes Integer.MAX_VALUE.
        dataAmountMap.put(dataKey, dataAmountMap.getOrDefault(dataKey, 0) + dataAmount);
    }

    /**
     * Stores the caller's map itself, so later changes are shared both ways; a null map makes the
     * other methods throw NullPointerException.
     */
    public void setDataAmountMap(Map<String, Integer> dataAmountMap) {
        this.dataAmountMap = dataAmountMap;
    }

    public Map<String, Integer> getDataAmountMap() {
        return dataAmountMap;
    }

    /**
     * Adds each of the other result's amounts to this one, key by key, and leaves the other result
     * unchanged.
     */
    public void merge(DataAmountResult amountResult) {
        for (Map.Entry<String, Integer> entry : amountResult.dataAmountMap.entrySet()) {
            this.sumDataAmount(entry.getKey(), entry.getValue());
        }
    }
}
