/*
 * Gathers the data used to expand a plan order through its BOM. getBomChildEntryInfo reads a BOM's
 * child entries in row order and keeps those valid on the expansion date. For each kept entry it
 * fills caller-owned maps with the standard quantity, required quantity and required date, so the
 * caller must first seed requireDateMap with the BOM's start date and dateMap with orderDate. The
 * material helpers load per-organization material records keyed by master id. The
 * auxiliary-property helpers read a material's auxptyentry rows through the cache to decide plan
 * and BOM matching. joinFields builds the dotted entry field lists that both query paths use.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计划订单展开BOM：BOM子项、物料计划与生产信息、物料辅助属性
 */
public class PlanOrderHelper {
    /**
     * Entity keys for the BOM and material lookups, and the material entry that holds the
     * auxiliary property settings.
     */
    private static final String BOM_KEY = "pdm_mftbom";
    private static final String MATERIAL_KEY = "bd_material";
    private static final String AUXPTY_ENTRY = "auxptyentry";

    /**
     * 用量类型：固定（其余按变动，随订单数量）
     */
    private static final String QTY_TYPE_FIXED = "B";

    /**
     * 展开读取的BOM子项字段
     */
    private static final String[] ENTRY_FIELDS = {"id", "entrymaterialid", "entrymaterial", "entryconfiguredcode",
            "entryauxproperty", "entryunit", "entryversion", "entryqtytype", "entryqtynumerator", "entryqtydenominator",
            "entryscraprate", "entryfixscrap", "entryleadtime", "entryreplaceplan", "entryisreplace",
            "entryisreplaceplanmm", "reppriority", "entrysupplytype", "entryiskey", "entryisjumplevel",
            "entryvaliddate", "entryinvaliddate"};

    /**
     * 展开读取的BOM副产品字段
     */
    private static final String[] COPENTRY_FIELDS = {"copentrytype", "copentrymaterial", "copentryversion",
            "copentryunit", "copentryqty", "copentryoperation", "copentryvaliddate", "copentryinvaliddate",
            "copentryauxproperty", "copentryremark"};

    /**
     * 展开BOM时重新加载BOM的字段：子项与副产品
     *
     * @return 字段，逗号分隔
     */
    public static String selectBOMProperties() {
        // Produces id,materialid followed by every entry field as entry.<field> and every
        // co-product field as copentry.<field>. getBomChildEntryInfo selects only the entry
        // fields, so this list is the one that also covers co-products.
        return "id,materialid," + joinFields("entry", ENTRY_FIELDS) + "," + joinFields("copentry", COPENTRY_FIELDS);
    }

    /**
     * 取展开日期有效的BOM子项（平铺行，按分录顺序），并按子项id算出标准用量、需求用量与需求日期
     *
     * @param requireDateMap BOM id 下为订单开工日期；子项需求日期按子项id文本放入
     * @param standQtyMap    子项标准用量：变动用量为 订单数量×分子÷分母，固定用量为 分子÷分母
     * @param requireQtyMap  子项需求用量：标准用量×(1+损耗率%)+固定损耗
     * @param dateMap        orderDate：需求日期不早于此日期
     * @return BOM子项
     */
    public static List<DynamicObject> getBomChildEntryInfo(DynamicObject bom,
                                                           DynamicObject planOrder,
                                                           BigDecimal orderQty,
                                                           Date unfoldBomDate,
                                                           Long supplyOrgId,
                                                           Map<String, Date> requireDateMap,
                                                           Map<Long, BigDecimal> standQtyMap,
                                                           Map<Long, BigDecimal> requireQtyMap,
                                                           Map<String, Date> dateMap) {
        // Queries the single BOM by primary key. The result is one flat row per child entry,
        // sorted by entry.seq, with the entry values under entry.-prefixed keys.
        QFilter bomFilter = new QFilter("id", "=", bom.getPkValue());
        DynamicObjectCollection rows = QueryServiceHelper.query(BOM_KEY, "materialid," + joinFields("entry", ENTRY_FIELDS),
                bomFilter.toArray(), "entry.seq");
        // The BOM's start date is read before the loop because the loop writes entry dates into
        // the same map, keyed by entry id text.
        Date startDate = requireDateMap.get(bom.getPkValue().toString());
        Date orderDate = dateMap.get("orderDate");
        List<DynamicObject> bomEntrys = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long entryId = row.getLong("entry.id");
            // 跳过子项字段为空的行（BOM没有子项时）
            if (entryId == 0L) {
                continue;
            }
            // 展开日期须在子项生效、失效日期之间（含两端），未填的一端不限
            Date validDate = row.getDate("entry.entryvaliddate");
            Date invalidDate = row.getDate("entry.entryinvaliddate");
            // Example: with a valid date of 1 March and no invalid date, an expansion on 28
            // February skips the entry, while 1 March or any later day keeps it. This works
            // because before and after both exclude equal dates.
            if ((validDate != null && unfoldBomDate.before(validDate))
                    || (invalidDate != null && unfoldBomDate.after(invalidDate))) {
                continue;
            }
            // The row is kept before its quantities are computed, so the returned list and the
            // quantity maps hold the same entries.
            bomEntrys.add(row);

            BigDecimal numerator = row.getBigDecimal("entry.entryqtynumerator");
            BigDecimal denominator = row.getBigDecimal("entry.entryqtydenominator");
            BigDecimal standQty;
            // Fixed usage ignores orderQty. Example: numerator 1 and denominator 4 give 0.25 when
            // fixed, and 2.5 otherwise with orderQty 10. Both divisions round half up to 10
            // decimal places.
            if (QTY_TYPE_FIXED.equals(row.getString("entry.entryqtytype"))) {
                standQty = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            } else {
                standQty = orderQty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP);
            }
            // The scrap rate is stored as a percentage. Continuing the example, 2.5 with rate 10
            // and fixed scrap 0.5 gives 2.5 × 1.1 + 0.5 = 3.25.
            BigDecimal scrapRate = row.getBigDecimal("entry.entryscraprate").divide(BigDecimal.valueOf(100));
            BigDecimal requireQty = standQty.multiply(BigDecimal.ONE.add(scrapRate))
                    .add(row.getBigDecimal("entry.entryfixscrap"));
            standQtyMap.put(entryId, standQty);
            requireQtyMap.put(entryId, requireQty);

            // 需求日期 = 开工日期按子项提前期（天）偏移，不早于订单日期
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // Adds the lead time in days, so a start of 1 March with lead time 3 gives 4 March. A
            // negative lead time moves the date earlier.
            calendar.add(Calendar.DAY_OF_MONTH, row.getInt("entry.entryleadtime"));
            Date requireDate = calendar.getTime();
            // With an orderDate of 5 March, the 4 March result above is raised to 5 March.
            if (requireDate.before(orderDate)) {
                requireDate = orderDate;
            }
            // Keyed by the entry id as text, in the same map that holds the BOM's start date.
            requireDateMap.put(String.valueOf(entryId), requireDate);
        }
        return bomEntrys;
    }

    /**
     * 取组织下物料的资料（如物料计划信息），按物料id（masterid）分组
     *
     * @param flag 是否只取已审核、可用的资料
     * @return 物料id → 资料
     */
    public static Map<Object, DynamicObject> getMaterialInfos(List<Long> materialIds,
                                                              long orgId,
                                                              String entity,
                                                              String selectFields,
                                                              boolean flag) {
        // The org-scoped basedata filter and the master-id filter are always applied. The status
        // and enable filters are added only when flag is true.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        filters.add(new QFilter("masterid", "in", materialIds));
        if (flag) {
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
        }
        Map<Object, DynamicObject> infos = BusinessDataServiceHelper.loadFromCache(entity, selectFields,
                filters.toArray(new QFilter[0]));
        // Re-keys the loaded records from their own primary key to masterid_id. If two records
        // share a master id, only one remains, and which one depends on the loaded map's iteration
        // order.
        Map<Object, DynamicObject> materialInfos = new HashMap<>(infos.size());
        for (DynamicObject info : infos.values()) {
            materialInfos.put(info.getLong("masterid_id"), info);
        }
        return materialInfos;
    }

    /**
     * 取组织下物料已审核、可用的生产信息，按物料id（masterid）分组
     *
     * @return 物料id → 物料生产信息
     */
    public static Map<Object, DynamicObject> getMaterialMftInfos(List<Long> materialIds,
                                                                 long orgId,
                                                                 String entity,
                                                                 String selectFields) {
        // Same as getMaterialInfos with flag set, so only records passing the status and enable
        // filters come back.
        return getMaterialInfos(materialIds, orgId, entity, selectFields, true);
    }

    /**
     * 处理物料的辅助属性分录
     *
     * @param material 物料
     * @param auxpty   辅助属性；为空时判断物料是否有影响计划的辅助属性
     * @return 辅助属性值中设置的某项是否标记为携带BOM；辅助属性为空时，是否有辅助属性影响计划
     */
    public static boolean dealAuxptyEntry(DynamicObject material, DynamicObject auxpty) {
        // Each call reloads the material's auxiliary property rows through the cache instead of
        // reading them from the passed object.
        DynamicObjectCollection auxptyEntry = getAuxptyEntry(material);
        if (auxpty == null) {
            for (DynamicObject row : auxptyEntry) {
                if (row.getBoolean("isaffectplan")) {
                    return true;
                }
            }
            return false;
        }
        // The auxiliary property value is a JSON object whose keys are flex-field names. Only the
        // presence of a key is tested, never its value.
        Map<?, ?> values = JSON.parseObject(auxpty.getString("value"), Map.class);
        for (DynamicObject row : auxptyEntry) {
            // Both conditions must hold on the same row. A row marked carry-BOM whose flex field
            // is missing from the value does not count.
            if (row.getBoolean("iscarrybom") && values.containsKey(getFlexField(row))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取物料匹配BOM时必须匹配的辅助属性
     *
     * @param material 物料
     * @return 辅助属性值中的键
     */
    public static List<String> getAuxptyEntryMust(DynamicObject material) {
        // Keys come back in the material's row order. An empty list means no row is marked
        // must-match.
        List<String> keys = new ArrayList<>(8);
        for (DynamicObject row : getAuxptyEntry(material)) {
            if (row.getBoolean("ismust")) {
                keys.add(getFlexField(row));
            }
        }
        return keys;
    }

    private static DynamicObjectCollection getAuxptyEntry(DynamicObject material) {
        // Loads only the four auxiliary entry fields the callers above need, looked up by the
        // passed material's primary key.
        DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), MATERIAL_KEY,
                "auxptyentry.auxpty,auxptyentry.isaffectplan,auxptyentry.iscarrybom,auxptyentry.ismust");
        return materialInfo.getDynamicObjectCollection(AUXPTY_ENTRY);
    }

    /**
     * 辅助属性在辅助属性值中的键
     */
    private static String getFlexField(DynamicObject auxptyRow) {
        // Reads the flexfield of the auxiliary property the row refers to; this is the key used in
        // the value JSON.
        return auxptyRow.getDynamicObject("auxpty").getString("flexfield");
    }

    private static String joinFields(String entry, String[] fields) {
        StringBuilder selectFields = new StringBuilder();
        for (String field : fields) {
            if (selectFields.length() > 0) {
                selectFields.append(',');
            }
            // Example: prefix entry with fields id and entryunit gives entry.id,entry.entryunit.
            // The comma goes only between fields.
            selectFields.append(entry).append('.').append(field);
        }
        return selectFields.toString();
    }
}
