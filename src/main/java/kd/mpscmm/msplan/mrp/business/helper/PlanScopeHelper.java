/*
 * Supplies supply-scope data for MRP. A cached app parameter switches the feature on, and a small
 * helper turns an object or id into a Long. A batch lookup picks each BOM child's supply
 * organization, warehouse and location from its material production record. That lookup joins its
 * input maps by a shared string key and reads interAssistTypeMap to choose between the plain
 * fields and the inter-organization fields.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应范围：开关、子项的供货组织、仓库与仓位
 */
public class PlanScopeHelper {
    private static final String MRP_APP_ID = "0MBBBZ1L5IAW";
    private static final String ENABLE_PLAN_SCOPE = "enableplanscope";

    /**
     * 是否启用供应范围（MRP应用参数）
     *
     * @return true 启用
     */
    public static boolean isEnablePlanScope() {
        // Reads the MRP application parameters for org id 0 from the cache. The switch is true
        // only when the stored value's text parses as true, ignoring case; a missing value gives
        // false.
        AppParam appParam = new AppParam(MRP_APP_ID, 0L);
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object enablePlanScope = mrpParam.get(ENABLE_PLAN_SCOPE);
        return enablePlanScope != null && Boolean.parseBoolean(enablePlanScope.toString());
    }

    /**
     * 取数据的id
     *
     * @param data 数据包或id
     * @return id，为空时返回 null
     */
    public static Long getDataId(Object data) {
        if (data == null) {
            return null;
        }
        // A DynamicObject yields its primary key, and anything else is used as it is. The text is
        // then parsed, so 123 or "123" both give 123L, and non-numeric text throws
        // NumberFormatException.
        Object id = data instanceof DynamicObject ? ((DynamicObject) data).getPkValue() : data;
        return Long.valueOf(id.toString());
    }

    /**
     * 按物料生产信息取各子项的供货组织、仓库与仓位；有组织间协作类型的子项取调入组织、调入仓库与调入仓位
     *
     * @param bomEntryMaps         键 → BOM子项
     * @param entrymaterialMap     键 → 物料
     * @param entrymaterialInfoMap 键 → 物料生产信息
     * @param interAssistTypeMap   键 → 组织间协作类型
     * @param supplyOrg            供应组织，生产信息未设供货组织时取它
     * @param manuVersion          生产版本
     * @return 键 → entrysupplyorg、entrywarehouse、entrylocation（未设的仓库、仓位为 0）
     */
    public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(
            Map<String, DynamicObject> bomEntryMaps,
            Map<String, DynamicObject> entrymaterialMap,
            Map<String, DynamicObject> entrymaterialInfoMap,
            Map<String, DynamicObject> interAssistTypeMap,
            DynamicObject supplyOrg,
            DynamicObject manuVersion) {
        long supplyOrgId = supplyOrg == null ? 0L : supplyOrg.getLong("id");
        // A LinkedHashMap keeps the result in the iteration order of bomEntryMaps.
        Map<String, Map<String, Long>> supplyInfos = new LinkedHashMap<>(bomEntryMaps.size());
        for (String key : bomEntryMaps.keySet()) {
            DynamicObject materialMft = entrymaterialInfoMap.get(key);
            // Any non-null entry for the key counts as inter-organization, whatever its type.
            boolean interAssist = interAssistTypeMap.get(key) != null;
            long entrySupplyOrgId = 0L;
            long entryWarehouseId = 0L;
            long entryLocationId = 0L;
            if (materialMft != null) {
                entrySupplyOrgId = materialMft.getLong(interAssist ? "inwarorg_id" : "supplyorgunitid_id");
                entryWarehouseId = materialMft.getLong(interAssist ? "inwarehouse_id" : "warehouse_id");
                entryLocationId = materialMft.getLong(interAssist ? "inwarelocation_id" : "location_id");
            }
            Map<String, Long> supplyInfo = new HashMap<>(4);
            // A zero organization, from a missing production record or an unset field, falls back
            // to the passed supply org, which is itself 0 when null. Warehouse and location have
            // no fallback.
            supplyInfo.put("entrysupplyorg", entrySupplyOrgId == 0L ? supplyOrgId : entrySupplyOrgId);
            supplyInfo.put("entrywarehouse", entryWarehouseId);
            supplyInfo.put("entrylocation", entryLocationId);
            supplyInfos.put(key, supplyInfo);
        }
        return supplyInfos;
    }
}
