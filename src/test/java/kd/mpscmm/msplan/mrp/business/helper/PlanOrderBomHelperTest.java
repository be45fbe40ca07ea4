/*
 * Drives PlanOrderBomHelper.getBOMAndBOMExpansion on plan order 1 and checks the BOM it picks and
 * the rows it writes: child rows in entryentity and by-product rows in copentry. Each test starts
 * from freshly loaded data and emptied helper caches. Tests then change data by loading extra
 * records or parameters, or by setting fields on objects from loadSingleFromCache, which the
 * helper then reads. They call either the one-argument form, which picks the BOM, or the
 * two-argument form with a given BOM. Because the helper keeps parameters in static maps, a
 * parameter loaded after a call only takes effect once resetCaches runs again.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.StandInHost;

/**
 * 计划订单展开BOM。数据：src/test/resources/planorder/bom.json，订单 1（物料 1，组织 100，展开日 2026-06-01，
 * 开工日 2026-06-10，订单日 2026-06-05，数量 10）；BOM 1001 为版本 2（最晚生效）、1002 版本 1、1003 无版本、1004 配置件。
 */
public class PlanOrderBomHelperTest {

    @Before
    public void setUp() throws Exception {
        // Drops whatever the last test added, such as manuversion records or app parameters,
        // before loading the shared data, so every test sees the same starting records.
        StandInHost.clear();
        // The resource is resolved from the test classpath and read whole as UTF-8 JSON.
        StandInHost.load(new String(Files.readAllBytes(Paths.get(
                getClass().getResource("/planorder/bom.json").toURI())), StandardCharsets.UTF_8));
        // Ensures the first helper call in each test reads parameters from this test's data, not
        // values cached by an earlier test.
        resetCaches();
    }

    @After
    public void tearDown() {
        StandInHost.clear();
    }

    @Test
    public void expandsChildAndByProductRows() {
        DynamicObject order = PlanOrderBomHelper.getBOMAndBOMExpansion(order());

        // The one-argument form chooses BOM 1001 and stores it in bom before expanding.
        assertEquals(1001L, order.getLong("bom"));
        // 子项 13 在展开日尚未生效
        assertEquals(Arrays.asList(11L, 12L, 14L, 15L, 16L), column(order, r -> r.getLong("entrybomentryid")));
        // For order quantity 10 the first row has standard quantity 20 and loss 2, and its
        // required quantity is their sum, 22. Its required date, 2026-06-08, falls two days before
        // the start date, 2026-06-10.
        DynamicObject first = row(order, 0);
        assertEquals(2L, first.getLong("entrymaterial_id"));
        assertEquals(1L, first.getLong("entryunit_id"));
        assertEquals("20", text(first.getBigDecimal("entrystandqty")));
        assertEquals("22", text(first.getBigDecimal("entryrequireqty")));
        assertEquals("2", text(first.getBigDecimal("entrylossqty")));
        assertEquals("2026-06-08", day(first.getDate("entryrequiredate")));
        assertEquals(100L, first.getLong("entrysupplyorg_id"));
        assertEquals("100", text(first.getBigDecimal("entryuseratio")));
        assertTrue(first.getBoolean("entryiskeypart"));
        assertEquals(1L, first.getLong("entryparentmaterial_id"));
        assertEquals("A", first.getString("wastagerateformula"));
        // 固定用量 3/2；需求日期提前 10 天早于订单日期，取订单日期
        DynamicObject second = row(order, 1);
        // 2026-06-10 less 10 days is 2026-05-31, before the order date 2026-06-05, so the later
        // date is kept; the fixed quantity 1.5 does not scale with order quantity 10.
        assertEquals("1.5", text(second.getBigDecimal("entryrequireqty")));
        assertEquals("2026-06-05", day(second.getDate("entryrequiredate")));
        assertEquals("5", text(order.getDynamicObjectCollection("copentry").get(0).getBigDecimal("copentryallqty")));
    }

    @Test
    public void replacementPlanSharesUseRatioByPriority() {
        DynamicObject order = PlanOrderBomHelper.getBOMAndBOMExpansion(order());

        // 替代方案 9：优先级 1 需求 10、优先级 2 需求 30，替代料（优先级 3）不计
        assertEquals(Arrays.asList("100", "100", "25", "75", "0"),
                column(order, r -> text(r.getBigDecimal("entryuseratio"))));
        // The row with ratio 0 also gets zero required and loss quantity.
        assertEquals("0", text(row(order, 4).getBigDecimal("entryrequireqty")));
        assertEquals("0", text(row(order, 4).getBigDecimal("entrylossqty")));
    }

    @Test
    public void byProductsWithinTheirDateWindowOnly() {
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(1001L, "pdm_mftbom", "id");
        // Passing the BOM skips BOM selection, which the next tests cover.
        DynamicObject order = PlanOrderBomHelper.getBOMAndBOMExpansion(order(), bom);

        // c1 止于展开日、c3 始于展开日；c2 尚未生效，c4 无失效日期
        assertEquals(Arrays.asList("c1", "c3"), remarks(order));

        // 换 BOM 1002 再次展开：原副产品行不保留，d2 尚未生效
        bom = BusinessDataServiceHelper.loadSingleFromCache(1002L, "pdm_mftbom", "id");
        // The same order object is expanded again, and copentry is rebuilt from BOM 1002 rather
        // than appended to.
        assertEquals(Arrays.asList("d1"), remarks(PlanOrderBomHelper.getBOMAndBOMExpansion(order, bom)));
    }

    @Test
    public void choosesManuVersionElseLatestEffectiveElseVersionZero() throws Exception {
        DynamicObject order = order();
        // With unfold date 2026-06-01 and no manufacturing version, the latest effective version
        // wins: BOM 1001 (version 2) over 1002 (version 1).
        assertEquals(1001L, PlanOrderBomHelper.getBOMAndBOMExpansion(order).getLong("bom"));

        order.set("unfoldbomdate", new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-01"));
        // A year earlier neither versioned BOM is in effect, so the BOM without a version, 1003,
        // is taken.
        assertEquals(1003L, PlanOrderBomHelper.getBOMAndBOMExpansion(order).getLong("bom"));

        order.set("unfoldbomdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-01"));
        // Load adds to the existing records. This version for org 100 and material 1 spans the
        // unfold date, so its BOM 1002 overrides the latest-version choice, and its id 5 is
        // written to manuversion_id.
        StandInHost.load("{\"records\":{\"pdm_manuversion\":[{\"id\":5,\"createorg\":100,\"material\":1,\"bom\":1002,"
                + "\"effectdate\":\"2026-01-01\",\"invaliddate\":\"2026-12-31\"}]}}");
        assertEquals(1002L, PlanOrderBomHelper.getBOMAndBOMExpansion(order).getLong("bom"));
        assertEquals(5L, order.getLong("manuversion_id"));
    }

    @Test
    public void configuredPartNeedsConfiguredCodeAndConfigBomType() {
        // loadSingleFromCache returns the object the helper reads, so setting configproperties
        // here turns material 1 into a configured part for the calls below. Without configuredcode
        // no BOM qualifies and bom stays null.
        BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_material").set("configproperties", "2");
        DynamicObject order = order();
        PlanOrderBomHelper.getBOMAndBOMExpansion(order);
        assertNull(order.get("bom"));

        order.set("configuredcode", 7L);
        // With configured code 7 the configured BOM 1004 is chosen.
        assertEquals(1004L, PlanOrderBomHelper.getBOMAndBOMExpansion(order).getLong("bom"));
    }

    @Test
    public void auxPropertyFallbackMatchesMandatoryKeysOnly() {
        // 辅助属性 31（f1=red、f2=L）没有BOM；回退只按必须匹配的 f1，找到辅助属性 32（f1=red、f2=M）的BOM 1005
        DynamicObject order = order();
        order.set("auxproperty", 31L);
        // Aux property 31 itself has no BOM, so 1005 can only come from the fallback match.
        assertEquals(1005L, PlanOrderBomHelper.getBOMAndBOMExpansion(order).getLong("bom"));
    }

    @Test
    public void keyPartSourceIsReadPerSupplyOrg() {
        // 组织 100 取物料生产信息的关键件（子项 2），组织 200 取BOM分录的关键件（分录 12）
        StandInHost.load("{\"appParams\":[{\"appId\":\"0MBBBZ1L5IAW\",\"orgId\":200,"
                + "\"params\":{\"iskeypartsource\":\"B\"}}]}");
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(1001L, "pdm_mftbom", "id");
        DynamicObject order = PlanOrderBomHelper.getBOMAndBOMExpansion(order(), bom);
        // With org 100, rows 0 and 2 are key parts.
        assertEquals(Arrays.asList(true, false, true, false, false), column(order, r -> r.getBoolean("entryiskeypart")));

        order = order();
        order.set("proorpurorg", 200L);
        order = PlanOrderBomHelper.getBOMAndBOMExpansion(order, bom);
        // proorpurorg 200 switches the source, so only row 1, entry 12, is a key part.
        assertEquals(Arrays.asList(false, true, false, false, false), column(order, r -> r.getBoolean("entryiskeypart")));
    }

    @Test
    public void planScopeTakesSupplyInfoFromMaterialMftInfo() throws Exception {
        DynamicObject off = PlanOrderBomHelper.getBOMAndBOMExpansion(order());
        // With plan scope off, the supply org is the order's org 100 and warehouse and location
        // are empty, read as 0.
        assertEquals(Arrays.asList(100L, 0L, 0L), supplyInfo(row(off, 0)));

        // The parameter is set for org 0. resetCaches is needed because the previous call cached
        // the parameter as off; without it the next call would still give 100, 0, 0.
        StandInHost.load("{\"appParams\":[{\"appId\":\"0MBBBZ1L5IAW\",\"orgId\":0,\"params\":{\"enableplanscope\":true}}]}");
        resetCaches();
        DynamicObject on = PlanOrderBomHelper.getBOMAndBOMExpansion(order());
        // Row 0 now takes supply org 400, warehouse 51 and location 61 from the child material's
        // production info.
        assertEquals(Arrays.asList(400L, 51L, 61L), supplyInfo(row(on, 0)));
        // 生产信息未设供货组织、仓库、仓位：取供应组织与 0
        assertEquals(Arrays.asList(100L, 0L, 0L), supplyInfo(row(on, 1)));
    }

    @Test
    public void collaborativePartTakesCrossOrgRequestOrgOfDefaultSupplyType() {
        // 物料 3 为协作件，其供应网络默认供应组织类型的行为跨组织请购、组织 300
        assertEquals(300L, row(PlanOrderBomHelper.getBOMAndBOMExpansion(order()), 1).getLong("entrysupplyorgunitid_id"));

        // With supplyrule set to A on org entry 0 of supply definition 8, the test expects the
        // order's own org, 100.
        BusinessDataServiceHelper.loadSingleFromCache(8L, "mrp_definitionsupply")
                .getDynamicObjectCollection("orgentry").get(0).set("supplyrule", "A");
        assertEquals(100L, row(PlanOrderBomHelper.getBOMAndBOMExpansion(order()), 1).getLong("entrysupplyorgunitid_id"));
    }

    @Test
    public void orderBackUnchangedWithoutMaterialOrBom() {
        DynamicObject order = order();
        order.set("material", null);
        // Without a material the helper returns the same object and sets no BOM.
        assertSame(order, PlanOrderBomHelper.getBOMAndBOMExpansion(order));
        assertNull(order.get("bom"));

        // 物料 2 没有BOM
        order.set("material", 2L);
        PlanOrderBomHelper.getBOMAndBOMExpansion(order);
        assertNull(order.get("bom"));
        // Both row collections stay empty when no BOM is found.
        assertTrue(order.getDynamicObjectCollection("entryentity").isEmpty());
        assertTrue(order.getDynamicObjectCollection("copentry").isEmpty());
    }

    /**
     * PlanOrderBomHelper 的参数与字段缓存在进程内不清空：每次从空缓存开始
     */
    private static void resetCaches() throws Exception {
        // Both names must match static Map fields of PlanOrderBomHelper; a rename makes
        // getDeclaredField throw, and every test then fails in setUp. get(null) works because the
        // fields are static.
        for (String name : new String[]{"cacheMap", "proExist"}) {
            Field field = PlanOrderBomHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    private static DynamicObject order() {
        return BusinessDataServiceHelper.loadSingle(1L, "mrp_planorder", "id");
    }

    private static DynamicObject row(DynamicObject order, int index) {
        // Rows are indexed in the order the helper added them.
        return order.getDynamicObjectCollection("entryentity").get(index);
    }

    /**
     * Collects one value per child row in row order, so an asserted list also fixes the row order
     * and count.
     */
    private static <T> List<T> column(DynamicObject order, Function<DynamicObject, T> value) {
        List<T> values = new ArrayList<>();
        order.getDynamicObjectCollection("entryentity").forEach(r -> values.add(value.apply(r)));
        return values;
    }

    private static List<String> remarks(DynamicObject order) {
        // The remarks show which by-product rows survived the date filter.
        List<String> remarks = new ArrayList<>();
        order.getDynamicObjectCollection("copentry").forEach(r -> remarks.add(r.getString("copentryremark")));
        return remarks;
    }

    private static List<Long> supplyInfo(DynamicObject row) {
        // Supply org, warehouse and location ids; getLong reads an empty reference as 0.
        return Arrays.asList(row.getLong("entrysupplyorgunitid_id"), row.getLong("entrywarehouse_id"),
                row.getLong("entrylocation_id"));
    }

    private static String text(BigDecimal value) {
        // Strips scale before comparing, so 22.00 and 22 both give 22; toPlainString keeps 100
        // from printing as 1E+2 after stripping.
        return value.stripTrailingZeros().toPlainString();
    }

    private static String day(Date date) {
        // Formats in the JVM default time zone, the same one the tests' SimpleDateFormat.parse
        // uses.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
