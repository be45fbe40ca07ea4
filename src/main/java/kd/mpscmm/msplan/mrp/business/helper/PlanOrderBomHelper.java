/*
 * Expands a plan order against a manufacturing BOM and rebuilds the order's component rows and
 * by-product rows from it. When no BOM is passed in, one is chosen. The code first resolves a
 * manufacturing version and uses that version's BOM if the BOM type's purpose suits the material's
 * configuration kind; otherwise it queries BOMs by supply org, material, status, enable flag and
 * caller filters, and keeps the version whose effective window covers the unfold date. For
 * component rows, material, material plan and production info are loaded in batches keyed by
 * material id. The plan scope helper gives supply info per pre-generated entry id, and usage
 * percentages are computed for replacement plans before any row is written. Two static concurrent
 * maps keep, for the life of the class, whether the plan order type has a property, the key-part
 * source per org and the plan-scope switch.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;

/**
 * Holds no per-call state: every method is static, and only the two static maps persist between
 * calls, shared by all threads.
 */
public class PlanOrderBomHelper {
    private static final String BOM_KEY = "pdm_mftbom";
    private static final String MPDM_MATERIAL_PLAN = "mpdm_materialplan";

    private static final Log log = LogFactory.getLog(PlanOrderBomHelper.class);
    /**
     * Maps a property name to whether the plan order entity type declares it; isExistProperties
     * fills it and nothing in this class removes entries, so metadata changes are not seen until
     * the class is reloaded.
     */
    private static Map<String, Boolean> proExist = new ConcurrentHashMap<>(16);
    /**
     * Holds string values under the key "iskeypartsource" plus an org id and under
     * CACHE_ENABLE_PLAN_SCOPE; the plan-scope entry is global, not per org.
     */
    private static Map<String, String> cacheMap = new ConcurrentHashMap<>(16);

    private static final String CONFIGPROPERTIES = "configproperties";
    /**
     * Compared with the material's configproperties value; equality sends BOM lookup down the
     * configured-part path, and any other value, null included, goes to the non-configured path.
     */
    private static final String CONFIGURATION = "2";
    private static final String CACHE_ENABLE_PLAN_SCOPE = "cacheEnablePlanScope";
    private static final String CACHE_MANUVERSION_FILTER = "cacheManuVersionFilter";

    /**
     * Returns the same planOrder it was given, changed in place; it comes back untouched when the
     * order has no material or when no BOM is found. A non-null bom argument skips the lookup but
     * is still reloaded by id below.
     */
    public static DynamicObject getBOMAndBOMExpansion(final DynamicObject planOrder, DynamicObject bom) {
        final DynamicObject material = planOrder.getDynamicObject("material");
        if (material == null) {
            return planOrder;
        }

        // The unfold date picks the BOM version window in getBomGeneral and filters by-products in
        // setCopEntry; when it is absent, the current time is used.
        Date unfoldBomDate = planOrder.getDate("unfoldbomdate");
        if (unfoldBomDate == null) {
            unfoldBomDate = new Date();
        }
        final DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
        if (bom == null) {
            DynamicObject auxpty = planOrder.getDynamicObject("auxproperty");
            // An always-true condition, so later conditions can be and-ed onto a non-null base
            // whether or not a configured code or aux property exists.
            QFilter qfilter = new QFilter("1", "=", "1");
            DynamicObject configuredcode = planOrder.getDynamicObject("configuredcode");

            // When the order has a configured code, every BOM search in this method is narrowed to
            // BOMs with the same configured code.
            if (configuredcode != null) {
                QFilter configuredcodeqfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
                qfilter.and(configuredcodeqfilter);
            }
            if (auxpty != null) {
                // When the first check returns true, no search runs in this branch: bom stays
                // null, and the order is returned unchanged at the null check further down.
                boolean isCarryBom = PlanOrderHelper.dealAuxptyEntry(material, auxpty);
                boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
                if (!isCarryBom) {
                    // The first attempt needs an exact aux property match combined with the base
                    // filter; only when that finds nothing does the partial-match fallback below
                    // run.
                    QFilter auxptyqfilter = new QFilter("auxproperty", "=", auxpty.getPkValue());
                    auxptyqfilter.and(qfilter);
                    bom = getBom(planOrder, supplyOrg, material, unfoldBomDate, auxptyqfilter);

                    if (bom == null) {
                        // The fallback matches BOMs whose aux property JSON contains each
                        // must-have key of the order's aux property with the same value, instead
                        // of requiring the same aux property record.
                        final List<String> auxptyEntryMust = PlanOrderHelper.getAuxptyEntryMust(material);
                        // Reset so the fallback starts from no condition; if no must-have key is
                        // found, or isAffectPlan is false, it stays null and only the base filter
                        // is used.
                        auxptyqfilter = null;
                        if (auxpty != null && isAffectPlan) {
                            final String json = auxpty.getString("value");
                            final Map<?, ?> values = (Map) JSON.parseObject(json, Map.class);

                            for (final Map.Entry<?, ?> value : values.entrySet()) {
                                final Object key = value.getKey();
                                // Keys of the order's aux property that are not in the must-have
                                // list are ignored, so BOMs may differ on them.
                                if (!auxptyEntryMust.contains(key)) {
                                    continue;
                                }
                                final StringBuilder str = new StringBuilder();
                                // Builds a LIKE pattern over the stored JSON: key "k" with string
                                // value "v" becomes %"k":"v"%, and with numeric value 5 it becomes
                                // %"k":5%.
                                str.append("%\"").append(key).append("\":");
                                final Object val = value.getValue();
                                if (val instanceof String) {
                                    str.append("\"").append(val).append("\"%");
                                } else if (val instanceof Integer || val instanceof Long) {
                                    str.append(val).append("%");
                                }
                                final QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like",
                                        str.toString());
                                // Several must-have keys are and-ed, so a BOM has to contain all
                                // of the patterns.
                                if (auxptyqfilter == null) {
                                    auxptyqfilter = auxpropertyqfilter;
                                } else {
                                    auxptyqfilter.and(auxpropertyqfilter);
                                }
                            }
                        }
                        // With no pattern built, the retry runs with only the configured-code/base
                        // filter, which is looser than the first attempt.
                        auxptyqfilter = ((auxptyqfilter == null) ? qfilter : auxptyqfilter.and(qfilter));

                        bom = getBom(planOrder, supplyOrg, material, unfoldBomDate, auxptyqfilter);
                    }
                }
            } else {

                // With no aux property on the order, only the base filter (configured code, if
                // any) narrows the BOM search.
                bom = getBom(planOrder, supplyOrg, material, unfoldBomDate, qfilter);
            }

        }
        if (bom == null) {
            return planOrder;
        }
        Date startDate = planOrder.getDate("startdate");
        if (startDate == null) {
            startDate = new Date();
        }
        // The lookup helpers load only the id field, and a caller-supplied bom may be partial, so
        // the BOM is reloaded with the fields expansion needs before it is stored on the order.
        bom = BusinessDataServiceHelper.loadSingle(bom.getLong("id"),
                "pdm_mftbom", PlanOrderHelper.selectBOMProperties());
        planOrder.set("bom", bom);

        //获取对应的bomentrys--时间
        final Map<String, Date> requireDateMap = new HashMap<>();
        // Seeded with the BOM's own key and the order start date; setMaterialEntry later reads
        // this map by BOM entry id and uses the current time for ids it cannot find.
        requireDateMap.put(bom.getPkValue().toString(), startDate);
        final BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        // Both quantity maps are filled by getBomChildEntryInfo and read afterwards by BOM entry
        // id as the standard and required quantity of each component.
        final Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
        final Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
        final Map<String, Date> dateMap = new HashMap<>();
        Date orderDate = planOrder.getDate("orderdate");
        if (orderDate == null) {
            orderDate = new Date();
        }
        // Order date is passed under the key "orderDate"; the current time is used when the order
        // has none.
        dateMap.put("orderDate", orderDate);

        // A missing supply org is passed as id 0.
        final List<DynamicObject> bomEntrys = PlanOrderHelper.getBomChildEntryInfo(bom, planOrder, orderQty, unfoldBomDate,
                supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                requireDateMap, standQtyMap,
                requireQtyMap, dateMap);
        // Replaces the order's component rows; createNewEntry clears entryentity first, so calling
        // expansion again does not duplicate rows.
        createNewEntry(bom,
                bomEntrys,
                orderQty,
                requireDateMap,
                standQtyMap,
                requireQtyMap,
                planOrder);
        //创建副产品
        final DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
        // By-products are copied from the reloaded BOM and filtered by the same unfold date used
        // for the components.
        createCopEntry(copentrys, orderQty, unfoldBomDate, planOrder);
        return planOrder;
    }

    /**
     * Same as the two-argument form with no preset BOM, so the BOM is always looked up.
     */
    public static DynamicObject getBOMAndBOMExpansion(final DynamicObject planOrder) {
        return getBOMAndBOMExpansion(planOrder, null);
    }

    /**
     * 根据BOM子项创建计划订单的子项分录
     *
     * @param bom
     * @param bomEntrys 根据生效日期得到的子项信息
     */
    private static void createNewEntry(final DynamicObject bom,
                                       final List<DynamicObject> bomEntrys,
                                       final BigDecimal orderQty,
                                       final Map<String, Date> requireDateMap,
                                       final Map<Long, BigDecimal> standQtyMap,
                                       final Map<Long, BigDecimal> requireQtyMap,
                                       final DynamicObject planOrder) {
        //物料Map
        final Map<Object, DynamicObject> materialEntry = new HashMap<>(16);
        final DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");

        // These lists only gather ids for the batch loads below; entries without a material master
        // id add nothing.
        List<Long> materialMftInfoIds = new ArrayList<>(bomEntrys.size());
        List<Long> materialIds = new ArrayList<>(bomEntrys.size());
        // Keyed by the pre-generated plan order entry id as a string; the linked map keeps BOM
        // entry order, so rows are written in the order getBomChildEntryInfo returned them.
        Map<String, DynamicObject> bomEntryMaps = new LinkedHashMap<>(16);
        Map<String, DynamicObject> entrymaterialMap = new HashMap<>(16);
        Map<String, DynamicObject> entrymaterialInfoMap = new HashMap<>(16);
        Map<String, DynamicObject> interAssistTypeMap = new HashMap<>(16);
        DynamicObject manuVersionInfo = null;
        // The manufacturing version is read only when the plan order type declares that field;
        // otherwise null goes to the supply info lookup.
        if (isExistProperties("manuversion")) {
            manuVersionInfo = planOrder.getDynamicObject("manuversion");
        }
        // Production info ids are collected only for entries that also have a master id, because
        // the loop moves on as soon as the master id is missing.
        for (DynamicObject bomEntry : bomEntrys) {
            Long materialId = bomEntry.getLong("entry.entrymaterialid");
            if (materialId == null || materialId == 0L) {
                continue;
            }
            materialIds.add(materialId);

            Long materialInfoId = bomEntry.getLong("entry.entrymaterial");
            if (materialInfoId == null || materialInfoId == 0L) {
                continue;
            }
            materialMftInfoIds.add(materialInfoId);
        }

        Map<Object, DynamicObject> materialMap = new HashMap<>(16);
        // One load call for all component materials; the result map is keyed by primary key and
        // used later for the material and its base unit.
        DynamicObject[] materials = BusinessDataServiceHelper.load(materialIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("bd_material"));
        for (DynamicObject material : materials) {
            materialMap.put(material.getPkValue(), material);
        }
        Map<Object, DynamicObject> materialmftMap = BusinessDataServiceHelper.loadFromCache(materialMftInfoIds.toArray(new Long[0]),
                "bd_materialmftinfo");

        //获取物料计划信息
        Map<Object, DynamicObject> entryMaterialPlanMap = PlanOrderHelper.getMaterialInfos(materialIds,
                supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                MPDM_MATERIAL_PLAN,
                getMaterialPlanSelectFields(),
                false);
        //获取物料生产信息
        Map<Object, DynamicObject> entryMaterialMft = PlanOrderHelper.getMaterialMftInfos(materialIds,
                supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo",
                getMaterialMftSelectFields());
        // One id is generated for every BOM entry, index-aligned with bomEntrys, so entries
        // skipped below leave their ids unused; with three entries where the second has no
        // material, only ids 0 and 2 are used.
        long[] genLongIds = DB.genLongIds("t_mrp_planorderentry", bomEntrys.size());
        for (int i = 0; i < bomEntrys.size(); i++) {
            Long planorderentryId = genLongIds[i];
            DynamicObject bomEntry = bomEntrys.get(i);
            Long materialId = bomEntry.getLong("entry.entrymaterialid");
            if (materialId == null || materialId == 0L) {
                continue;
            }
            DynamicObject entrymaterial = materialMap.get(materialId);
            // Only entries whose material loaded are kept; any other entry gets no plan order row
            // and no supply info.
            if (entrymaterial != null) {
                DynamicObject materialmft = entryMaterialMft.get(materialId);
                entrymaterialInfoMap.put(planorderentryId.toString(), materialmft);
                bomEntryMaps.put(planorderentryId.toString(), bomEntry);
                entrymaterialMap.put(planorderentryId.toString(), entrymaterial);
                // Every kept entry is sent with a null inter-assist type.
                interAssistTypeMap.put(planorderentryId.toString(), null);
            }
        }
        // The result is keyed by the same entry id strings as bomEntryMaps and is read per row
        // when plan scope is enabled.
        Map<String, Map<String, Long>> batchDefSupplierInfo = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(
                bomEntryMaps,
                entrymaterialMap,
                entrymaterialInfoMap,
                interAssistTypeMap,
                supplyOrg,
                manuVersionInfo);
        int seq = 1;
        Map<Object, BigDecimal> replaceplanQty = new HashMap<>(16);
        Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty = new HashMap<>(16);
        //数量统计
        for (final DynamicObject bomEntry : bomEntrys) {
            getReplaceplanQty(bomEntry, materialEntry, replaceplanQty, requireQtyMap, replaceplanReplacepriorityQty);
        }

        // Turns the totals into percentages with four decimals, half-up; plan 7 with priority "1"
        // at 30 and priority "2" at 10 has a total of 40, giving 75.0000 and 25.0000.
        Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio = new HashMap<Long, Map<String, BigDecimal>>();
        for (Map.Entry<Long, Map<String, BigDecimal>> replaceplanReplacepriorityEntry : replaceplanReplacepriorityQty.entrySet()) {
            Long replaceplan = replaceplanReplacepriorityEntry.getKey();
            BigDecimal qtysum = replaceplanQty.getOrDefault(replaceplan, BigDecimal.ZERO);
            Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityEntry.getValue();
            Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.computeIfAbsent(replaceplan, k -> new HashMap<String, BigDecimal>(16));
            for (Map.Entry<String, BigDecimal> replacepriorityEntry : replacepriorityQty.entrySet()) {
                String replacepriority = replacepriorityEntry.getKey();
                BigDecimal qty = replacepriorityEntry.getValue();
                BigDecimal useratio = replacepriorityUseratio.get(replacepriority);
                // A zero plan total, or a missing priority sum, gives ratio zero instead of
                // dividing by zero.
                if (qty == null || BigDecimal.ZERO.compareTo(qtysum) == 0) {
                    useratio = BigDecimal.ZERO;
                } else {
                    //百分比
                    useratio = (qty.multiply(BigDecimal.valueOf(100))).divide(qtysum, 4, RoundingMode.HALF_UP);
                }
                replacepriorityUseratio.put(replacepriority, useratio);
            }
        }

        DynamicObjectCollection entrys = planOrder.getDynamicObjectCollection("entryentity");
        // Existing component rows are dropped, so the order ends with exactly the rows written
        // below.
        entrys.clear();
        for (Map.Entry<String, DynamicObject> bomEntryEntry : bomEntryMaps.entrySet()) {
            String key = bomEntryEntry.getKey();
            DynamicObject bomEntry = bomEntryEntry.getValue();
            // May be null when the plan scope helper returned nothing for this key;
            // setMaterialEntry reads it only when plan scope is enabled.
            Map<String, Long> supplyInfoMap = batchDefSupplierInfo.get(key);
            setMaterialEntry(bom,
                    bomEntry,
                    seq,
                    orderQty,
                    requireDateMap,
                    materialEntry,
                    materialmftMap,
                    entryMaterialPlanMap,
                    entryMaterialMft,
                    supplyInfoMap,
                    materialMap,
                    standQtyMap,
                    requireQtyMap,
                    replaceplanReplacepriorityUseratio,
                    planOrder,
                    entrys);
        }
    }

    /**
     * 处理单个子项的信息,通过BOM展开得到的参数--生效日和数量
     *
     * @param bom
     * @param bomEntry    一个子项的对象
     * @param seq         序号
     * @param orderQty    订单数量
     * @param requireDate 获取到的生效日期
     */
    private static void setMaterialEntry(
            final DynamicObject bom,
            final DynamicObject bomEntry,
            int seq,
            final BigDecimal orderQty,
            final Map<String, Date> requireDate,
            final Map<Object, DynamicObject> materialEntry,
            final Map<Object, DynamicObject> materialmftMap,
            final Map<Object, DynamicObject> entryMaterialPlanMap,
            final Map<Object, DynamicObject> entryMaterialMfts,
            final Map<String, Long> supplyInfoMap,
            final Map<Object, DynamicObject> materialMap,
            final Map<Long, BigDecimal> standQtyMap,
            final Map<Long, BigDecimal> requireQtyMap,
            Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio,
            final DynamicObject planOrder,
            final DynamicObjectCollection entrys) {
        // Entries without a material master id produce no row.
        Long materialId = bomEntry.getLong("entry.entrymaterialid");
        if (materialId == null || materialId == 0L) {
            return;
        }
        DynamicObject masterid = materialMap.get(materialId);
        DynamicObject entryMaterialPlan = entryMaterialPlanMap.get(materialId);
        DynamicObject entryMaterialMft = entryMaterialMfts.get(materialId);
        Long entryConfiguredcodeId = bomEntry.getLong("entry.entryconfiguredcode");
        Long entryAuxpropertyId = bomEntry.getLong("entry.entryauxproperty");
        Long entryId = bomEntry.getLong("entry.id");
        // The wastage rate formula comes from material plan info, and "B" is used when that info
        // is missing or the value is blank.
        String wastagerateformula = "";
        if (entryMaterialPlan != null) {
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
        }
        if (StringUtils.isBlank(wastagerateformula)) {
            wastagerateformula = "B";
        }
        Integer leadtime = bomEntry.getInt("entry.entryleadtime");
        Long entryunitId = bomEntry.getLong("entry.entryunit");
        Long entryversionId = bomEntry.getLong("entry.entryversion");
        String entryqtytype = bomEntry.getString("entry.entryqtytype");
        BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entry.entryqtynumerator");
        BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entry.entryqtydenominator");
        BigDecimal entryscraprate = bomEntry.getBigDecimal("entry.entryscraprate");
        BigDecimal entryfixscrap = bomEntry.getBigDecimal("entry.entryfixscrap");
        // A BOM entry missing from the standard quantity map counts as standard quantity zero.
        BigDecimal entrystandqty = standQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
        Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
        String entryreplacestra = "";
        String entryreplacemethod = "";
        BigDecimal qty = BigDecimal.ZERO;
        // requireQtyMap must contain this entry id unless the entry is a replacement, because the
        // loss calculation below subtracts from this value.
        BigDecimal entryrequireqty = requireQtyMap.get(entryId);
        // Dates are keyed by the entry id's string form; the current time is used when none was
        // computed.
        Date date = requireDate.get(entryId.toString());
        if (date == null) {
            date = new Date();
        }
        String entrysupplytype = bomEntry.getString("entry.entrysupplytype");
        // The order's supply org must be set here: its id becomes the row's supply org and is the
        // key for the key-part source lookup.
        DynamicObject mtfOrg = planOrder.getDynamicObject("proorpurorg");
        Long entrysupplyorgId = mtfOrg.getLong("id");

        String entryisreplace = bomEntry.getString("entry.entryisreplace");
        // Replacement entries carry zero standard and required quantity, so their loss is also
        // zero.
        if ("true".equals(entryisreplace)) {
            entryrequireqty = BigDecimal.ZERO;
            entrystandqty = BigDecimal.ZERO;
        }
        // Loss is required minus standard; a required quantity of 12 and a standard quantity of 10
        // give 2.
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        boolean entryisstockallot = false;
        if (entryMaterialMft != null) {
            // Stock-allot defaults to false when no production info was found for the material in
            // the supply org.
            entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
        }

        //关键器件的来源
        String iskeypartSource = getIskeypartSource(entrysupplyorgId);
        Boolean entryIskeypart = null;
        if ("A".equals(iskeypartSource) && entryMaterialMft != null) {
            entryIskeypart = entryMaterialMft.getBoolean("iskeypart");
        } else if ("B".equals(iskeypartSource) && bomEntry != null) {
            entryIskeypart = bomEntry.getBoolean("entry.entryiskey");
        }
        // With plan scope on, supply org unit, warehouse and location come from the helper's map;
        // with it off, the org comes from getDefaultEntrySupplyOrgUnitId and warehouse and
        // location are 0.
        boolean enablePlanScope = isEnablePlanScope();
        // 处理启用了供应范围时的字段
        Long entrysupplyorgunitid = enablePlanScope ? supplyInfoMap.get("entrysupplyorg") : Long.valueOf(getDefaultEntrySupplyOrgUnitId(entryMaterialPlan, mtfOrg));
        Long entrywarehouseId = enablePlanScope ? supplyInfoMap.get("entrywarehouse") : Long.valueOf(0L);
        Long entrylocationId = enablePlanScope ? supplyInfoMap.get("entrylocation") : Long.valueOf(0L);
        int reppriority = bomEntry.getInt("entry.reppriority");
        String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
        String entryMode = "B";
        String entrytype = "A";
        BigDecimal entryUseratio = BigDecimal.valueOf(100.0);
        // An entry in a replacement plan gets the percentage computed for its priority, looked up
        // by the priority's string form. If the plan has no totals, because none of its entries
        // had replace-plan materials enabled, the result is 0. Entries with no plan get 100.
        if (entryreplaceplanId != null && entryreplaceplanId > 0) {
            Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.get(entryreplaceplanId);
            String replacepriority = bomEntry.getString("entry.reppriority");
            if (replacepriorityUseratio == null) {
                entryUseratio = BigDecimal.ZERO;
            } else {
                entryUseratio = replacepriorityUseratio.getOrDefault(replacepriority, BigDecimal.ZERO);
            }
        } else {
            entryUseratio = BigDecimal.valueOf(100.0);
        }
        boolean entryisjumplevel = bomEntry.getBoolean("entry.entryisjumplevel");
        Long entryparentmaterialId = bomEntry.getLong("materialid");
        // addNew appends the row to the order's entryentity collection, which createNewEntry
        // cleared, so rows follow BOM order.
        final DynamicObject entry = entrys.addNew();
        entry.set("entrymode", entryMode);
        entry.set("entrytype", entrytype);
        entry.set("entrymaterial_id", materialId);
        entry.set("entrymaterial", masterid);
        entry.set("entryversion_id", entryversionId);//物料版本id
        entry.set("entryversion", entryversionId);//物料版本id
        entry.set("entryunit_id", entryunitId);
        // The unit object is the material's base unit, while the unit id comes from the BOM entry.
        entry.set("entryunit", masterid.getDynamicObject("baseunit"));
        entry.set("entryqtytype", entryqtytype);
        entry.set("entryqtynumerator", entryqtynumerator);
        entry.set("entryqtydenominator", entryqtydenominator);
        entry.set("entrystandqty", entrystandqty);
        entry.set("entryrequireqty", entryrequireqty);
        entry.set("entryrequiredate", date);//需求日期--根据生效日期
        entry.set("entryfixscrap", entryfixscrap);
        entry.set("entryscraprate", entryscraprate);
        entry.set("entrylossqty", entrylossqty);
        entry.set("entrysupplytype", entrysupplytype);
        entry.set("entrysupplyorg_id", entrysupplyorgId);
        entry.set("entrysupplyorg", entrysupplyorgId);
        // Records the source BOM and BOM entry ids on the row, linking it back to its BOM entry.
        entry.set("entrybomid", bom == null ? 0 : bom.getPkValue());
        entry.set("entrybomentryid", bomEntry.getLong("entry.id"));
        entry.set("entrymaterialplanid", entryMaterialPlan);
        entry.set("entryreplaceplan_id", entryreplaceplanId);
        entry.set("entryreplaceplan", entryreplaceplanId);
        entry.set("entryisreplace", entryisreplace);
        entry.set("entryreplacestra", entryreplacestra);
        entry.set("entryreplacemethod", entryreplacemethod);
        entry.set("entryreplacematerial", entryisreplaceplanmm);
        entry.set("entryreplacepriority", reppriority);
        entry.set("wastagerateformula", wastagerateformula);
        entry.set("entryleadtime", leadtime);
        entry.set("entryconfiguredcode_id", entryConfiguredcodeId);
        entry.set("entryauxproperty_id", entryAuxpropertyId);
        entry.set("entrysupplyorgunitid_id", entrysupplyorgunitid);
        entry.set("entrysupplyorgunitid", entrysupplyorgunitid);
        entry.set("entrywarehouse_id", entrywarehouseId);
        entry.set("entrywarehouse", entrywarehouseId);
        entry.set("entrylocation_id", entrylocationId);
        entry.set("entrylocation", entrylocationId);
        entry.set("entryisstockallot", entryisstockallot);
        entry.set("entryisjumplevel", entryisjumplevel);
        entry.set("entryparentmaterial", entryparentmaterialId);
        entry.set("entryuseratio", entryUseratio);
        // Null is stored when no key-part source applies.
        entry.set("entryiskeypart", entryIskeypart);
    }

    /**
     * Reads the org's application parameter and uses "A" when the parameter has no key-part source
     * value; the result is then kept in cacheMap, so later parameter changes are not seen.
     */
    private static String getIskeypartSource(Long orgId) {
        // The value read for an org is kept in the static map and reused for later calls with that org.
        String iskeypartsourceStr = cacheMap.get("iskeypartsource" + orgId);
        if (iskeypartsourceStr == null) {
            String iskeypartsource = "A";
            AppParam appParam = new AppParam("0MBBBZ1L5IAW", orgId);
            Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            if (mrpParam.get("iskeypartsource") != null) {
                iskeypartsource = mrpParam.get("iskeypartsource").toString();
            }
            cacheMap.put("iskeypartsource" + orgId, iskeypartsource);
            return iskeypartsource;
        } else {
            return iskeypartsourceStr;
        }
    }

    /**
     * 供应范围未启用时，供货组织默认取供应组织，物料为协作件时，取供应网络中默认供应组织类型为跨组织请购的供应组织
     *
     * @param entryMaterialPlan
     * @param supplyOrg
     * @return
     */
    private static long getDefaultEntrySupplyOrgUnitId(DynamicObject entryMaterialPlan, DynamicObject supplyOrg) {
        // Starts from the order's supply org id, so supplyOrg must be non-null; only collaborative
        // parts with a supply network can override it.
        long defaultEntrySupplyOrgUnitId = supplyOrg.getLong("id");
        if (entryMaterialPlan == null) {
            log.info("订单物料增行，未找到物料计划信息，供货组织默认取供应组织");
            return defaultEntrySupplyOrgUnitId;
        }
        String materialAttr = entryMaterialPlan.getString("materialattr");
        if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
            DynamicObject supplyNetwork = entryMaterialPlan.getDynamicObject("supplynetwork");
            if (supplyNetwork != null) {
                // Reloads the supply network from cache to read its default supply type and its
                // org rows.
                supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(), "mrp_definitionsupply");
                long defSupplyTypeId = supplyNetwork.getLong("defsupplytype_id");
                DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
                String entrySupplyRule = "";
                long entrySupplyOrgId = 0L;
                // Scans every org row; when several rows share the default supply type, the last
                // one wins for both rule and org.
                for (DynamicObject row : orgEntry) {
                    long supplyOrgTypeId = row.getLong("supplyorgtype_id");
                    if (supplyOrgTypeId == defSupplyTypeId) {
                        entrySupplyRule = row.getString("supplyrule");
                        entrySupplyOrgId = row.getLong("supplyorg_id");
                    }
                }
                // The network's org is used only when the matching row's rule is cross-org
                // requisition; otherwise, or when no row matched, the order's supply org stays.
                if (SupplyRuleEnum.ACROSS_ORG_REQ.getValue().equals(entrySupplyRule)) {
                    defaultEntrySupplyOrgUnitId = entrySupplyOrgId;
                }
            }
        }
        return defaultEntrySupplyOrgUnitId;
    }

    /**
     * 获取替代关系下的不同优先级数量信息
     *
     * @param bomEntry
     * @param materialEntry
     */
    private static void getReplaceplanQty(final DynamicObject bomEntry,
                                          final Map<Object, DynamicObject> materialEntry,
                                          final Map<Object, BigDecimal> replaceplanQty,
                                          final Map<Long, BigDecimal> requireQtyMap,
                                          final Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty) {
        Long materialId = bomEntry.getLong("entry.entrymaterialid");
        if (materialId == null || materialId == 0L) {
            return;
        }
        Long entryId = bomEntry.getLong("entry.id");
        Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
        // Plan id 0 means the entry belongs to no replacement plan.
        if (entryreplaceplanId == 0) {
            return;
        }
        BigDecimal entryrequireqty = requireQtyMap.get(entryId);
        String entryisreplace = bomEntry.getString("entry.entryisreplace");
        // Replacement entries count as zero, so for each plan only the entries that are not
        // replacements feed the totals and the ratios.
        if ("true".equals(entryisreplace)) {
            entryrequireqty = BigDecimal.ZERO;
        }
        String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
        //如果替代方案不为空，并且替代方案下启用替代物料
        if (entryreplaceplanId > 0 && "true".equals(entryisreplaceplanmm)) {
            String reppriority = bomEntry.getString("entry.reppriority");
            Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityQty.computeIfAbsent(entryreplaceplanId, k -> new HashMap<String, BigDecimal>());
            BigDecimal qty = replaceplanQty.getOrDefault(entryreplaceplanId, BigDecimal.ZERO);
            if (qty == null) {
                qty = BigDecimal.ZERO;
            }
            BigDecimal priorityQty = replacepriorityQty.get(reppriority);
            if (priorityQty == null) {
                priorityQty = BigDecimal.ZERO;
            }
            // The required quantity must be present in requireQtyMap for entries that are not
            // replacements, because it is added here without a null check.
            priorityQty = priorityQty.add(entryrequireqty);
            qty = qty.add(entryrequireqty);
            replaceplanQty.put(entryreplaceplanId, qty);
            replacepriorityQty.put(reppriority, priorityQty);
        }
    }

    /**
     * 副产品分录的创建
     *
     * @param bomCopentrys
     * @param unfoldBomDate
     */
    private static void createCopEntry(DynamicObjectCollection bomCopentrys,
                                       BigDecimal orderQty,
                                       final Date unfoldBomDate,
                                       final DynamicObject planOrder) {
        // Existing by-product rows are cleared, so the order holds only by-products valid on the
        // unfold date.
        final DynamicObjectCollection copentrys = planOrder.getDynamicObjectCollection("copentry");
        copentrys.clear();
        for (DynamicObject bomCopentry : bomCopentrys) {
            // New rows are built from the order's by-product collection type, not the BOM's.
            DynamicObjectType copentryType = copentrys.getDynamicObjectType();
            setCopEntry(copentryType, bomCopentry, orderQty, unfoldBomDate, copentrys);
        }
    }

    /**
     * 设置副产品分录中的字段
     *
     * @param copentryType
     * @param bomCopentry   副产品
     * @param orderQty      订单数量
     * @param unfoldBomDate 展开日期
     * @param copentrys     展开结果新增的副产品分录
     */
    private static void setCopEntry(DynamicObjectType copentryType, DynamicObject bomCopentry,
                                    final BigDecimal orderQty,
                                    final Date unfoldBomDate,
                                    final DynamicObjectCollection copentrys) {
        String copentrytype = bomCopentry.getString("copentrytype");
        DynamicObject copentrymaterial = bomCopentry.getDynamicObject("copentrymaterial");
        DynamicObject copentryversion = bomCopentry.getDynamicObject("copentryversion");
        DynamicObject copentryunit = bomCopentry.getDynamicObject("copentryunit");
        BigDecimal copentryqty = bomCopentry.getBigDecimal("copentryqty");
        // Total by-product quantity is the per-unit quantity times the order quantity; 0.5 per
        // unit on an order of 40 gives 20.0, and copentryqty must be non-null.
        BigDecimal copentryallqty = copentryqty.multiply(orderQty);
        DynamicObject copentryoperation = bomCopentry.getDynamicObject("copentryoperation");
        //取生效日期
        Date copentryvaliddate = bomCopentry.getDate("copentryvaliddate");
        Date copentryinvaliddate = bomCopentry.getDate("copentryinvaliddate");
        // A by-product is skipped when either date is missing or the unfold date lies outside the
        // inclusive range from valid date to invalid date.
        if ((copentryvaliddate == null || copentryinvaliddate == null) ||
                !(copentryvaliddate.compareTo(unfoldBomDate) <= 0 && copentryinvaliddate.compareTo(unfoldBomDate) >= 0)) {
            return;
        }
        DynamicObject copentryauxproperty = bomCopentry.getDynamicObject("copentryauxproperty");
        String copentryremark = bomCopentry.getLocaleString("copentryremark").getLocaleValue();
        // A detached object of the collection's type is filled and then added explicitly, unlike
        // component rows, which use addNew.
        DynamicObject copentry = new DynamicObject(copentryType);
        copentry.set("copentrytype", copentrytype);
        copentry.set("copentrymaterial", copentrymaterial);
        copentry.set("copentryversion", copentryversion);
        copentry.set("copentryunit", copentryunit);
        copentry.set("copentryqty", copentryqty);
        copentry.set("copentryallqty", copentryallqty);
        copentry.set("copentryoperation", copentryoperation);
        copentry.set("copentryauxproperty", copentryauxproperty);
        copentry.set("copentryremark", copentryremark);
        copentrys.add(copentry);
    }

    /**
     * Returns null without querying when org, material or unfold date is missing. It can also
     * write the manufacturing version onto the order, a side effect callers see even when no BOM
     * is found.
     */
    private static DynamicObject getBom(final DynamicObject planOrder,
                                        final DynamicObject supplyOrg,
                                        final DynamicObject material,
                                        final Date unfoldBomDate,
                                        final QFilter qfilter) {
        if (supplyOrg == null || material == null || unfoldBomDate == null) {
            return null;
        }

        DynamicObject manuVersion = null;
        Boolean existManuVersion = isExistProperties("manuversion");
        // Version resolution runs only when the plan order type declares a manufacturing version
        // field; otherwise null is passed on and the lookups skip the version step.
        if (existManuVersion) {
            long supplyOrgId = supplyOrg.getLong("id");
            BigDecimal orderQty = planOrder.getBigDecimal("orderqty"); // 使用订单数量
            DynamicObject configuredcode = planOrder.getDynamicObject("configuredcode");
            DynamicObject auxproperty = planOrder.getDynamicObject("auxproperty");
            Long configuredcodeId = 0L;
            if (configuredcode != null) {
                configuredcodeId = configuredcode.getLong("id");
            }
            Long auxpropertyId = 0L;
            if (auxproperty != null) {
                auxpropertyId = auxproperty.getLong("id");
            }

            // A version already on the order is kept; otherwise one is resolved and stored, which
            // may store null when the service finds none.
            manuVersion = planOrder.getDynamicObject("manuversion");
            if (manuVersion == null) {
                //获取生产版本
                manuVersion = getManuVersion(material.getLong("id"),
                        supplyOrgId,
                        unfoldBomDate,
                        orderQty,
                        configuredcodeId,
                        auxpropertyId);
                planOrder.set("manuversion", manuVersion);
            }
        }


        // Configured materials need a configured code and accept version BOMs of purposes "B" or
        // "C"; other materials accept purpose "A".
        String configProperties = material.getString(CONFIGPROPERTIES);
        if (CONFIGURATION.equals(configProperties)) {
            return getBomIsConfig(supplyOrg, material, unfoldBomDate, manuVersion, planOrder, qfilter);
        } else {
            return getBomIsNotConfig(supplyOrg, material, unfoldBomDate, manuVersion, planOrder, qfilter);
        }
    }

    /**
     * Asks PlanScopeHelper once and keeps the answer as a string in cacheMap; a blank or missing
     * entry triggers a new query.
     */
    private static boolean isEnablePlanScope() {
        String enablePlanScopeStr = cacheMap.get(CACHE_ENABLE_PLAN_SCOPE);
        if (StringUtils.isBlank(enablePlanScopeStr)) {
            boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
            cacheMap.put(CACHE_ENABLE_PLAN_SCOPE, String.valueOf(enablePlanScope));
            return enablePlanScope;
        } else {
            return Boolean.parseBoolean(enablePlanScopeStr);
        }
    }

    /**
     * 获取生产版本
     *
     * @param materialId
     * @param supplyOrgId
     * @param unfoldBomDate
     * @param orderQty
     * @param configuredcodeId
     * @param auxpropertyId
     * @return 生产版本
     */
    private static DynamicObject getManuVersion(final long materialId,
                                                final long supplyOrgId,
                                                final Date unfoldBomDate,
                                                final BigDecimal orderQty,
                                                final Long configuredcodeId,
                                            final Long auxpropertyId) {
        // A zero org, a null date or a null quantity returns null without calling the service.
        if (supplyOrgId == 0 || unfoldBomDate == null || orderQty ==null) {
            return null;
        }

        List<Map<String, Object>> params = new ArrayList<>(16);
        Map<String, Object> map = new HashMap<>(16);
        
        map.put("bizorg", supplyOrgId);
        map.put("material", materialId);
        map.put("bomdate", unfoldBomDate);
        map.put("workcenter", 0L);  //缺少版本工作中心，设置 0
        map.put("qty", orderQty);
        map.put("configure", configuredcodeId);
        map.put("auxproperty", auxpropertyId);
        params.add(map);

        // The result is nested: each outer value maps a material key to a set of version objects,
        // and only their ids are used here.
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = (Map) DispatchServiceHelper.invokeBizService(
                "bd",
                "mpdm",
                "IAutoSetManuVersionService",
                "getBatchManuVersion",
                new Object[]{params});
        if (resMap == null || resMap.isEmpty()) {
            return null;
        }
        // Ids from every material in the result are collected, so a single load fetches all
        // versions.
        List<Long> ids = new ArrayList<>(16);
        MainEntityType manuVersionType = EntityMetadataCache.getDataEntityType("pdm_manuversion");
        // 获取主键
        for (Map<Object, Set<DynamicObject>> matmanuVersion : resMap.values()) {
            for (Map.Entry<Object, Set<DynamicObject>> dataEntry : matmanuVersion.entrySet()) {
                for (DynamicObject data : dataEntry.getValue()) {
                    ids.add(data.getLong("id"));
                }
            }
        }
        // 加载生产版本
        DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), manuVersionType);

        Map<Object, DynamicObject> manuVersionMap = new HashMap<>(datas.length);
        for (DynamicObject data : datas) {
            manuVersionMap.put(data.getPkValue(), data);
        }
        DynamicObject manuVersion = null;
        // 匹配
        for (Map<Object, Set<DynamicObject>> matmanuVersion : resMap.values()) {
            for (Map.Entry<Object, Set<DynamicObject>> dataEntry : matmanuVersion.entrySet()) {
                // Material keys are compared through their string form, so numeric and string keys
                // both match the requested material id.
                Long material = Long.valueOf(dataEntry.getKey().toString());
                if (materialId != material) {
                    continue;
                }
                // Every version in the matched set overwrites the previous one, so the last in the
                // set's iteration order is returned, or null if it failed to load.
                for (DynamicObject data : dataEntry.getValue()) {
                    manuVersion = manuVersionMap.get(data.getLong("id"));
                }
            }
        }
        return manuVersion;
    }

    /**
     * 判断当前字段是否存在
     *
     * @param propertie
     * @return true 存在；false 不存在
     */
    private static Boolean isExistProperties(String propertie) {
        // The answer comes from the properties of a new empty plan order object; true and false
        // results are both cached, so each name is checked once.
        Boolean isExist = proExist.get(propertie);
        if (isExist != null) {
            return isExist;
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
            DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
            for (final IDataEntityProperty pro : properties) {
                if (propertie.equals(pro.getName())) {
                    proExist.put(propertie, true);
                    return Boolean.TRUE;
                }

            }
            proExist.put(propertie, false);
            return Boolean.FALSE;
        }
    }

    /**
     * 非配置件获取的BOM
     *
     * @param supplyOrg     供货组织
     * @param material      物料原对象
     * @param unfoldBomDate BOM展开日期
     * @param manuVersion   生产版本
     * @param qfilter       BOM查询条件
     * @return BOM
     */
    private static DynamicObject getBomIsNotConfig(final DynamicObject supplyOrg,
                                                   final DynamicObject material,
                                                   final Date unfoldBomDate,
                                                   final DynamicObject manuVersion,
                                                   final DynamicObject planOrder,
                                                   final QFilter qfilter) {
        if (supplyOrg == null || material == null || unfoldBomDate == null) {
            return null;
        }
        // A version BOM is used only if its type has purpose "A"; a version without BOM, a BOM
        // without type, or another purpose falls through to the general query.
        if (manuVersion != null) {
            Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
            if (bomId != null && bomId != 0L) {
                DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY);
                DynamicObject bomType = bom.getDynamicObject("type");
                if (bomType != null) {
                    bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), "mpdm_bomtype");
                    String purpose = bomType.getString("purpose");
                    if ("A".equals(purpose)) {
                        log.info("非配置件取BOM：从生产版本中找到bom[{}]", bom.getPkValue());
                        return bom;
                    }
                }
            }
        }
        // The general lookup is narrowed by the caller's filter: the order's configured code and
        // aux property, or the aux property fallback pattern.
        return getBomGeneral(supplyOrg, material, unfoldBomDate, "", null, qfilter);
    }

    /**
     * 配置件获取BOM
     *
     * @param supplyOrg     供货组织
     * @param material      物料
     * @param unfoldBomDate 展开日期
     * @param manuVersion   生产版本
     * @param planOrder
     * @param qfilter       BOM查询条件
     * @return
     */
    private static DynamicObject getBomIsConfig(final DynamicObject supplyOrg,
                                                final DynamicObject material,
                                                final Date unfoldBomDate,
                                                final DynamicObject manuVersion,
                                                final DynamicObject planOrder,
                                                final QFilter qfilter) {
        DynamicObject configuredCode = planOrder.getDynamicObject("configuredcode");
        // A configured part without a configured code on the order returns null without any
        // lookup.
        if (supplyOrg == null || material == null || unfoldBomDate == null || configuredCode == null) {
            return null;
        }
        if (manuVersion != null) {
            Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
            if (bomId != null && bomId != 0L) {
                DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY);
                DynamicObject bomType = bom.getDynamicObject("type");
                if (bomType != null) {
                    bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), "mpdm_bomtype");
                    String purpose = bomType.getString("purpose");
                    // Purposes "B" and "C" are accepted from the version here, but the general
                    // search below looks only for "C".
                    if ("B".equals(purpose) || "C".equals(purpose)) {
                        log.info("配置件取BOM：从生产版本中找到bom[{}]", bomId);
                        return bom;
                    }
                }
            }
        }
        long configuredCodeId = configuredCode.getLong("id");
        // The fallback is limited to purpose "C" BOM types, to the order's configured code and to the
        // caller's filter.
        DynamicObject bom = getBomGeneral(supplyOrg, material, unfoldBomDate, "C", configuredCodeId, qfilter);
        if (bom == null) {
            log.info("配置件取BOM：从生产版本中未找到bom，需要通过展BOM服务找BOM");
        }
        return bom;
    }

    private static DynamicObject getBomGeneral(final DynamicObject supplyOrg,
                                               final DynamicObject material,
                                               final Date unfoldBomDate,
                                               String bomType,
                                               Long configuredCodeId,
                                               QFilter qfilter) {
        QFilter bomTypeFilter = null;
        // A non-blank purpose limits BOMs to types with that purpose; a blank purpose adds no type
        // condition.
        if (StringUtils.isNotBlank(bomType)) {
            QFilter purposeFilter = new QFilter("purpose", "=", bomType);
            final DynamicObjectCollection bomTypeList = QueryServiceHelper.query("mpdm_bomtype", "id", purposeFilter.toArray());
            List<Long> bomTypeIdList = bomTypeList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            bomTypeFilter = new QFilter("type", "in", bomTypeIdList);
        }
        // Status 'C' and enable "1" are applied to both the production info query and the BOM
        // query.
        final QFilter statusQF = new QFilter("status", "=", 'C');
        final QFilter enableQF = new QFilter("enable", "=", "1");
        final QFilter materialQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
                Long.valueOf(supplyOrg.getPkValue().toString()));
        final QFilter masteridQF = new QFilter("masterid", "=", material.getLong("id"));

        // The material needs enabled production info visible to the supply org; without it there
        // is no BOM search and the result is null.
        final DynamicObjectCollection materialInfos = QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[]{
                materialQfilter, masteridQF, statusQF, enableQF});
        if (materialInfos.isEmpty()) {
            return null;
        }
        final Set<Long> materialInfoIds = new HashSet<>(materialInfos.size());
        materialInfos.forEach(s -> materialInfoIds.add(s.getLong("id")));
        final QFilter basedataQfilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",
                Long.valueOf(supplyOrg.getPkValue().toString()));
        // A BOM matches when it points to one of those production info records or directly to the
        // material's master id.
        final QFilter materialQF = new QFilter("material", "in", materialInfoIds);
        final QFilter materialQF2 = new QFilter("materialid", "=", material.getLong("id"));
        materialQF.or(materialQF2);
        List<QFilter> bomFilterList = new ArrayList<>();
        bomFilterList.add(basedataQfilter);
        bomFilterList.add(materialQF);
        bomFilterList.add(statusQF);
        bomFilterList.add(enableQF);
        if (bomTypeFilter != null) {
            bomFilterList.add(bomTypeFilter);
        }
        if (configuredCodeId != null) {
            bomFilterList.add(new QFilter("configuredcode", "=", configuredCodeId));
        }
        // The caller's filter (configured code, aux property, or the like patterns) is added last
        // and is and-ed with the rest.
        bomFilterList.add(qfilter);
        final DynamicObjectCollection col = QueryServiceHelper.query(BOM_KEY, "id,version,ecn", bomFilterList.toArray(new QFilter[0]));
        if (col.isEmpty()) {
            return null;
        }
        // Versions are collected from all matching BOMs, so the date check below picks among their
        // versions, not among the BOMs themselves.
        final Set<Long> verSet = new HashSet<>(col.size());
        col.forEach(s -> verSet.add(s.getLong("version")));
        final DynamicObjectCollection verCol = QueryServiceHelper.query("bd_bomversion", "id,effectdate,invaliddate",
                new QFilter[]{new QFilter("id", "in", verSet)});
        Date date = null;
        long versionId = 0L;
        // 取展开日期有效范围内生效日期最晚的版本
        for (final DynamicObject obj : verCol) {
            if (!unfoldBomDate.before(obj.getDate("effectdate")) && !unfoldBomDate.after(obj.getDate("invaliddate"))) {
                if (date != null && !date.before(obj.getDate("effectdate"))) {
                    continue;
                }
                date = obj.getDate("effectdate");
                versionId = obj.getLong("id");
            }
        }
        //没有符合生效日期的取0版本
        if (versionId == 0L) {
            for (final DynamicObject obj : col) {
                if (obj.getLong("version") == 0L) {
                    // Only the id is loaded; getBOMAndBOMExpansion reloads the full BOM before
                    // expanding.
                    return BusinessDataServiceHelper.loadSingleFromCache(obj.getLong("id"), BOM_KEY, "id");
                }
            }
        } else {
            for (final DynamicObject obj : col) {
                if (obj.getLong("version") == versionId) {
                    return BusinessDataServiceHelper.loadSingleFromCache(obj.getLong("id"), BOM_KEY, "id");
                }
            }
        }
        return null;
    }

    /**
     * 获取物料的生产信息的查询字段
     *
     * @return
     */
    public static String getMaterialMftSelectFields() {
        // Fields loaded with component production info; setMaterialEntry reads isstockallot and
        // iskeypart from them.
        return "id,createorg,masterid,inwarorg,inwarehouse,inwarelocation,supplyorgunitid,warehouse,location,isstockallot,invinfosrc,iskeypart";
    }

    /**
     * 获取物料计划的查询字段
     *
     * @return
     */
    public static String getMaterialPlanSelectFields() {
        // Fields loaded with component plan info; this class reads wastagerateformula,
        // materialattr and supplynetwork from them.
        return "id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate,leadtimetype,materialattr,fixedleadtime,changeleadtime," +
                "changebatch,preprocessingtime,inspectionleadtime,postprocessingtime,supplynetwork";
    }
}
