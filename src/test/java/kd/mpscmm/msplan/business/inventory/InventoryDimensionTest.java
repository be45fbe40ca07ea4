package kd.mpscmm.msplan.business.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.StandInHost;

public class InventoryDimensionTest {

    /**
     * Builds a JSON array of dimension rows from name/entity pairs; for example, rows("a", "x")
     * gives [{'dimensionname':'a','associationobject':'x'}]. The single quotes become double
     * quotes in setUp.
     */
    private static String rows(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append("{'dimensionname':'").append(pairs[i])
                    .append("','associationobject':'").append(pairs[i + 1]).append("'}");
        }
        return "[" + sb + "]";
    }

    @Before
    public void setUp() {
        StandInHost.clear();
        StandInHost.load(("{'entities':{'msplan_plan_dimension':{'fields':{'number':'text',"
                + "'entryentity':{'fields':{'dimensionname':'text','associationobject':'text'}}}}},"
                + "'records':{'msplan_plan_dimension':["
                + "{'id':1,'number':'D1','entryentity':" + rows("物料", "bd_material", "仓库", "bd_warehouse",
                        "物料2", "bd_material", "物料组", "bd_materialgroup") + "},"
                + "{'id':2,'number':'D2','entryentity':" + rows("组织", "bos_org", "物料B", "bd_material") + "},"
                + "{'id':3,'number':'D3','entryentity':" + rows("物料组B", "bd_materialgroup", "物料", "bd_material",
                        "仓库", "bd_warehouse") + "}]}}").replace('\'', '"'));
    }

    @After
    public void tearDown() {
        StandInHost.clear();
    }

    @Test
    public void loadsEntriesById() {
        InventoryDimension dim = new InventoryDimension(1L);
        // Record 1 lists bd_material twice, but it appears once, after the other entities. It
        // keeps the name from its first row, 物料, not 物料2.
        assertEquals(Arrays.asList("bd_warehouse", "bd_materialgroup", "bd_material"), dim.getEntityNames());
        assertEquals("{bd_warehouse=仓库, bd_materialgroup=物料组, bd_material=物料}", dim.getEntityToNameMap().toString());
    }

    @Test
    public void loadsByNumberAndAllRecordsAndAnswersQueries() {
        InventoryDimension d1 = new InventoryDimension(1L);
        InventoryDimension d2 = new InventoryDimension(null, "D2");
        assertEquals(Arrays.asList("bos_org", "bd_material"), d2.getEntityNames());
        // 全部记录：按分录序号合并，同一实体取序号最先的名称
        assertEquals("{bos_org=组织, bd_warehouse=仓库, bd_materialgroup=物料组B, bd_material=物料}",
                new InventoryDimension().getEntityToNameMap().toString());

        assertTrue(d1.exist("bd_warehouse") && !d2.exist("bd_warehouse"));
        assertTrue(d1.hasMt() && d1.hasGrp() && d1.hasMtAndGrp());
        assertTrue(d2.hasMt() && !d2.hasGrp() && !d2.hasMtAndGrp());
        // An id with no record yields a dimension with no entities, so hasMt is false.
        assertFalse(new InventoryDimension(9L).hasMt());

        // getIndex gives the position in getEntityNames, here 2, and -1 for an entity the
        // dimension lacks. The TreeMap only sorts the index map so that its text is stable.
        assertEquals(2, d1.getIndex("bd_material"));
        assertEquals(-1, d1.getIndex("bos_org"));
        assertEquals("{bd_material=1, bos_org=0}", new java.util.TreeMap<>(d2.getIndex()).toString());

        InventoryDimension d3 = new InventoryDimension(3L);
        // Record 3 has the same three entities as record 1, in another row order and with another
        // group name, yet the two are equal with equal hash codes. Record 2's different entities
        // make it unequal.
        assertEquals(d1, d3);
        assertEquals(d1.hashCode(), d3.hashCode());
        assertNotEquals(d1, d2);
    }
}
