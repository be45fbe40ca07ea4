/*
 * Loads report extension config records and one bd_material record into StandInHost, then tests
 * ReportExtHelper in two parts. createMainEntityType turns the column rows of a config into a
 * dynamic entity type with one property per usable column. getReportModelConfig picks a config
 * record for a report entity, either through a range field whose value comes from a lookup
 * function or by id. config() builds the column rows in memory, and kinds() lists the built
 * properties in order with their class names.
 */
package kd.mpscmm.msplan.business.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.standin.StandInHost;

public class ReportExtHelperTest {

    /**
     * Records 1 to 4 belong to "rpt". Record 1 has no range field, 2 has status A, 3 has enable 0,
     * and 4 has status C, enable 1 and a range holding 01 and 02. Record 5 belongs to "rpt2" with
     * range 01 only, and range values are wrapped in commas.
     */
    private static final String DATA = "{'entities':{'msplan_reportextmodel':{'fields':{'reportentity':'text','status':'text',"
            + "'enable':'text','reportrangefieldnumber':'text','reportrangefieldvalue':'text','columnentryentity':{'fields':{"
            + "'fieldnumber':'text','fieldname':'text','datatype':'text','isfilterfield':'boolean','isdynamicfield':'boolean',"
            + "'fieldparam_tag':'text'}}}},'bd_material':{'fields':{'number':'text'}}},"
            + "'records':{'bd_material':[{'id':5,'number':'M5'}],'msplan_reportextmodel':["
            + "{'id':1,'reportentity':'rpt','status':'C','enable':'1'},"
            + "{'id':2,'reportentity':'rpt','status':'A','enable':'1','reportrangefieldnumber':'org','reportrangefieldvalue':',02,'},"
            + "{'id':3,'reportentity':'rpt','status':'C','enable':'0','reportrangefieldnumber':'org','reportrangefieldvalue':',02,'},"
            + "{'id':4,'reportentity':'rpt','status':'C','enable':'1','reportrangefieldnumber':'org','reportrangefieldvalue':',01,02,'},"
            + "{'id':5,'reportentity':'rpt2','status':'C','enable':'1','reportrangefieldnumber':'org','reportrangefieldvalue':',01,'}]}}";

    /**
     * Answers "02" for the key org and null for any other key.
     */
    private static final Function<String, String> ORG_02 = key -> "org".equals(key) ? "02" : null;

    @Before
    public void setUp() {
        StandInHost.clear();
        StandInHost.load(DATA.replace('\'', '"'));
    }

    @After
    public void tearDown() {
        StandInHost.clear();
    }

    /**
     * Arguments alternate between field number and field param JSON, and the upper-cased number
     * becomes the display name. Numbers starting with nf are not filter fields, and those starting
     * with dyn are dynamic.
     */
    private static DynamicObject config(String... rows) {
        DynamicObject config = new DynamicObject(StandInHost.getEntityType("msplan_reportextmodel"));
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = config.getDynamicObjectCollection("columnentryentity").addNew();
            row.set("fieldnumber", rows[i]);
            row.set("fieldname", rows[i].toUpperCase());
            row.set("isfilterfield", !rows[i].startsWith("nf"));
            row.set("isdynamicfield", rows[i].startsWith("dyn"));
            row.set("fieldparam_tag", rows[i + 1]);
        }
        return config;
    }

    private static Map<String, String> kinds(MainEntityType type) {
        Map<String, String> kinds = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            kinds.put(property.getName(), property.getClass().getSimpleName());
        }
        return kinds;
    }

    @Test
    public void createMainEntityTypeBuildsFilterFields() {
        MainEntityType type = ReportExtHelper.createMainEntityType(config("remark", "{'fieldtype':'text'}",
                "material", "{'fieldtype':'basedata','entityobject':'bd_material','refprop':'number'}"));
        assertEquals("dynamicmainentity", type.getName());
        // A basedata column yields the reference property plus a LongProp of the same name with an
        // _id suffix.
        assertEquals("{remark=TextProp, material=BasedataProp, material_id=LongProp}", kinds(type).toString());
        assertEquals("REMARK", type.getProperty("remark").getDisplayName().getLocaleValue());
        assertEquals("number", ((BasedataProp) type.getProperty("material")).getDisplayProp());
        DynamicObject row = new DynamicObject(type);
        row.set("remark", "r");
        // Setting only material_id is enough for material to resolve to bd_material record 5,
        // whose number is M5.
        row.set("material_id", 5L);
        assertEquals("r", row.getString("remark"));
        assertEquals("M5", row.getDynamicObject("material").getString("number"));
    }

    @Test
    public void createMainEntityTypeBuildsEachKindAndSkipsOthers() {
        MainEntityType type = ReportExtHelper.createMainEntityType(config(
                "qty", "{'fieldtype':'decimal'}",
                "st", "{'fieldtype':'combo','statusentryentity':[{'combstatusname':{'zh_CN':'甲','en_US':'A'},"
                        + "'combstatusvalue':1},{'combstatusvalue':'x'},{'combstatusname':'丙','combstatusvalue':'C'}]}",
                "day", "{'fieldtype':'date','dateformatmask':'B'}", "at", "{'fieldtype':'date'}",
                "flag", "{'fieldtype':'checkbox'}", "cnt", "{'fieldtype':'integer'}", "big", "{'fieldtype':'biginteger'}",
                "odd", "{'fieldtype':'nosuch'}", "none", "{}",
                "nfx", "{'fieldtype':'text'}", "dynx", "{'fieldtype':'text'}"));
        // A date column with dateformatmask becomes DateProp, and one without becomes
        // DateTimeProp. An unknown or missing fieldtype, a non-filter column and a dynamic column
        // produce no property.
        assertEquals("{qty=DecimalProp, st=ComboProp, day=DateProp, at=DateTimeProp, flag=BooleanProp, cnt=IntegerProp,"
                + " big=BigIntProp}", kinds(type).toString());
        List<ComboItem> items = ((ComboProp) type.getProperty("st")).getComboItems();
        // The middle combo entry has no combstatusname and is dropped, but the third entry keeps
        // seq 2, its position in the list.
        assertEquals(2, items.size());
        assertEquals(0, items.get(0).getSeq());
        // The numeric combstatusvalue 1 is stored as the string "1".
        assertEquals("1", items.get(0).getValue());
        assertEquals("A", items.get(0).getCaption().getItem("en_US"));
        assertEquals(2, items.get(1).getSeq());
        assertEquals("C", items.get(1).getValue());
        // A plain string name is stored under GLang and also serves as the locale value.
        assertEquals("丙", items.get(1).getCaption().getItem("GLang"));
        assertEquals("丙", items.get(1).getCaption().getLocaleValue());
        DynamicObject row = new DynamicObject(type);
        // The decimal field accepts the string "1.5" and returns it as BigDecimal 1.5.
        row.set("qty", "1.5");
        row.set("flag", true);
        row.set("cnt", 3);
        row.set("big", 4L);
        row.set("st", "C");
        row.set("day", "2026-01-05");
        row.set("at", "2026-01-05 08:00:00");
        assertEquals(new BigDecimal("1.5"), row.getBigDecimal("qty"));
        assertEquals(3, row.getInt("cnt"));
        assertEquals(4L, row.getLong("big"));
        assertTrue(row.getBoolean("flag"));
        assertEquals("C", row.getString("st"));
        // Both fields parse the same day, and the eight-hour gap shows that only the datetime
        // field keeps the time part.
        assertEquals(8 * 3600000L, row.getDate("at").getTime() - row.getDate("day").getTime());
    }

    @Test
    public void getReportModelConfigPicksAuditedEnabledInRange() {
        // Among the rpt records with status C and enable 1, record 4 wins over record 1 because
        // its range ",01,02," holds ",02,", while record 1 has no range field.
        assertEquals(4L, ReportExtHelper.getReportModelConfig("rpt", ORG_02).getPkValue());
    }

    @Test
    public void getReportModelConfigFallsBackToDefaultOrNull() {
        // ",01,02," does not hold "2": the config without a range field is used
        assertEquals(1L, ReportExtHelper.getReportModelConfig("rpt", key -> "2").getPkValue());
        // another report: no match and no default
        assertNull(ReportExtHelper.getReportModelConfig("rpt2", ORG_02));
        assertNull(ReportExtHelper.getReportModelConfig("nosuch", ORG_02));
    }

    @Test
    public void getReportModelConfigById() {
        // Lookup by id returns record 3 even though its enable is 0, as the very object that
        // StandInHost.find gives.
        assertSame(StandInHost.find("msplan_reportextmodel", 3L), ReportExtHelper.getReportModelConfig(3L));
    }
}
