/*
 * Loads a JSON set of entity definitions and records into StandInHost before each test and clears
 * it afterwards. It then reads plan schemes by number through PlanSchemeHelper.getPlanScheme and
 * checks the scheme id and name, its plan dimensions, and its key indicators with their
 * data-source configs. The dims helper flattens the dimensions into one ordered string, so a
 * single assert covers both order and content. The cases are a scheme with dimension and indicator
 * entries, a scheme with no entries, and a number that has no record.
 */
package kd.mpscmm.msplan.business.planscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.StandInHost;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanScheme;

public class PlanSchemeHelperTest {

    /**
     * Each entity lists its fields, and a "ref:" type holds the id of a record in the named
     * entity, so K1 reaches sm_salorder through dataconfig 201, transfer 301 and entity object
     * 401. The literal uses single quotes, which are turned into double quotes at load time.
     */
    private static final String DATA = "{'entities':{"
            + "'msplan_plannscheme':{'fields':{'number':'text','name':'localestring',"
            + "'entryentitpds':{'fields':{'planname':'text','dimdisplayprop':'text'}},"
            + "'entryentitydkdt':{'fields':{'keyindicator':'ref:msplan_keyindicator'}}}},"
            + "'msplan_plantemplate':{'fields':{'material':{'type':'long','name':'物料'},"
            + "'qty':{'type':'decimal','name':'数量'},'datetime':{'type':'date','name':'日期'}}},"
            + "'msplan_keyindicator':{'fields':{'number':'text','name':'localestring','type':'text','editable':'boolean',"
            + "'formula':'text','aggtype':'text','defaultunit':'ref:bd_measureunits','unittype':'text'}},"
            + "'bd_measureunits':{'fields':{}},'bos_user':{'fields':{}},"
            + "'mrp_resource_dataconfig':{'fields':{'number':'text','name':'text','cgnumber':'ref:msplan_keyindicator',"
            + "'billfieldtransfer':'ref:mrp_billfieldtransfer','filter_tag':'text','creator':'ref:bos_user',"
            + "'createtime':'date','modifier':'ref:bos_user','modifytime':'date','issystemdesign':'boolean'}},"
            + "'mrp_billfieldtransfer':{'fields':{'srcbill':'ref:bos_entityobject'}},"
            + "'bos_entityobject':{'fields':{'number':'text'}}},"
            + "'records':{'bos_entityobject':[{'id':400,'number':'mrp_planorder'},{'id':401,'number':'sm_salorder'}],"
            + "'mrp_billfieldtransfer':[{'id':300,'srcbill':400},{'id':301,'srcbill':401}],"
            + "'msplan_keyindicator':[{'id':100,'number':'K1','name':'需求','type':'C','editable':true,'formula':'${K2}*2',"
            + "'aggtype':'B','defaultunit':5,'unittype':'bd_measureunits'},{'id':101,'number':'K2','name':'供应'}],"
            + "'mrp_resource_dataconfig':[{'id':200,'number':'DC2','cgnumber':100,'billfieldtransfer':300},"
            + "{'id':201,'number':'DC1','cgnumber':100,'billfieldtransfer':301}],"
            + "'msplan_plannscheme':[{'id':10,'number':'S1','name':'方案1',"
            + "'entryentitpds':[{'id':21,'planname':'material','dimdisplayprop':' '},{'id':22,'planname':'qty','dimdisplayprop':'name'},"
            + "{'id':23,'planname':'nofield'}],'entryentitydkdt':[{'keyindicator':100},{'keyindicator':101}]},"
            + "{'id':11,'number':'S2','name':'方案2'}]}}";

    @Before
    public void setUp() {
        // Clearing first means each test sees only the records in DATA.
        StandInHost.clear();
        StandInHost.load(DATA.replace('\'', '"'));
    }

    @After
    public void tearDown() {
        StandInHost.clear();
    }

    /**
     * Renders each dimension as id:number:name:displayprop joined by commas, so a null id or
     * display prop shows up as the text "null".
     */
    private static String dims(PlanScheme scheme) {
        return scheme.getPlanDimensions().stream()
                .map(d -> d.getId() + ":" + d.getNumber() + ":" + d.getName() + ":" + d.getDimDisplayProp())
                .collect(Collectors.joining(","));
    }

    @Test
    public void getPlanSchemeReadsDimensionsAndKeyIndicators() {
        PlanScheme scheme = PlanSchemeHelper.getPlanScheme("S1");
        assertEquals(Long.valueOf(10L), scheme.getId());
        assertEquals("方案1", scheme.getName());
        // The three entries keep their ids. A blank dimdisplayprop and a missing one both come out
        // as "number", and "nofield" has no template field, so its name is empty. A datetime
        // dimension with no entry id and no display prop follows the entries.
        assertEquals("21:material:物料:number,22:qty:数量:name,23:nofield::number,null:datetime:日期:null", dims(scheme));
        List<Keyindicator> kis = scheme.getKeyindicators();
        Keyindicator k1 = kis.get(0);
        assertEquals("100 K1 需求 C true ${K2}*2 B 5 bd_measureunits", k1.getId() + " " + k1.getNumber() + " "
                + k1.getName() + " " + k1.getType() + " " + k1.isEditable() + " " + k1.getFormula() + " "
                + k1.getAggtype() + " " + k1.getDefaultunit() + " " + k1.getUnittype());
        // Both configs point at K1 through cgnumber 100. DC1 (201) comes before DC2 (200), which
        // follows their numbers rather than their ids.
        assertEquals("201:sm_salorder,200:mrp_planorder", k1.getDsConfigs().stream()
                .map(c -> c.getId() + ":" + c.getSrcbill()).collect(Collectors.joining(",")));
        Keyindicator k2 = kis.get(1);
        assertEquals("K2", k2.getNumber());
        // K2 stores no defaultunit and gets null, not zero, while K1 gets back the stored id 5
        // even though no bd_measureunits record 5 exists.
        assertNull(k2.getDefaultunit());
        assertTrue(k2.getDsConfigs().isEmpty());
    }

    @Test
    public void schemeWithoutEntriesGetsDefaultDimensionsAndUnknownNumberGivesNull() {
        PlanScheme scheme = PlanSchemeHelper.getPlanScheme("S2");
        // With no dimension entries, the scheme still gets the qty and datetime dimensions of the
        // template, both without id or display prop. Material is not among them.
        assertEquals("null:qty:数量:null,null:datetime:日期:null", dims(scheme));
        assertTrue(scheme.getKeyindicators().isEmpty());
        // An unknown number gives null rather than an exception.
        assertNull(PlanSchemeHelper.getPlanScheme("S9"));
    }
}
