/*
 * Checks BomForwardSearchBusiness against hand-built inputs. Cycle-reference JSON becomes numbered
 * rows, and BOM expansion rows or a single material map are folded into caller-owned tree, error
 * and unaudited maps. The tests also cover assembling a filter JSON and pairing long numbers with
 * BOMs. The three instance maps are the output arguments; JUnit creates a new test instance per
 * method, so each test starts with them empty and fills them through one or more calls. Tests that
 * need entity records or application parameters load them into StandInHost first, and tearDown
 * clears it so nothing carries into the next test.
 */
package kd.mpscmm.msplan.business.resoucecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandInHost;
import kd.mpscmm.msplan.resourcecheck.consts.CycleReferenceInfo;

public class BomForwardSearchBusinessTest {

    /**
     * Single-quoted JSON, which fastjson parses, loaded into StandInHost: two bos_devportal_bizapp
     * records plus one parameter value, needchildbommatattr, for org 100 under the app id of the
     * record numbered pdm. Rows built by row() carry createorg 100, so they see this value; an org
     * with no entry, such as 200, gets no child-material check.
     */
    private static final String PDM_PARAM = "{'entities':{'bos_devportal_bizapp':{'fields':{'id':'text','number':'text','orgfunc':'text'}}},"
            + "'records':{'bos_devportal_bizapp':[{'id':'0MPDM0APP','number':'mpdm','orgfunc':'01'},{'id':'0PDM0APP','number':'pdm','orgfunc':'01'}]},"
            + "'appParams':[{'appId':'0PDM0APP','orgId':100,'params':{'needchildbommatattr':'10040,,10030'}}]}";

    /**
     * Keyed by the BOM id of the level-1 row, or 0 when there is none; each list holds the
     * expansion rows as maps in input order.
     */
    private final Map<Long, List<Map<String, Object>>> tree = new HashMap<>();
    /**
     * Per tree key, the child material ids the completeness check flagged; an existing set is
     * added to, not replaced.
     */
    private final Map<Long, Set<Long>> errors = new HashMap<>();
    /**
     * Per tree key, the ids of BOMs that are not both audited and enabled; in these tests that
     * means status A or enable 0.
     */
    private final Map<Long, Set<Long>> unaudited = new HashMap<>();

    @After
    public void tearDown() {
        // Records and app parameters loaded with StandInHost.load stay until cleared, so without
        // this a later test could read PDM_PARAM or another test's BOM records.
        StandInHost.clear();
    }

    private static List<String> rows(List<CycleReferenceInfo> infos) {
        // Joins group number, entry id and reference path as group:entry:path, so a whole result,
        // order included, is checked with one assertEquals.
        return infos.stream().map(i -> i.getGroupNo() + ":" + i.getEntryId() + ":" + i.getReferencePath())
                .collect(Collectors.toList());
    }

    private static Set<Long> ids(Long... ids) {
        // A HashSet, so expected ids compare with the sets in errors and unaudited regardless of
        // order.
        return new HashSet<>(Arrays.asList(ids));
    }

    /** 一行 BOM 展开结果：层级、BOM id、长编码、子项物料、子项物料属性、状态、启用 */
    private static JSONObject row(String level, long bomId, String longNumber, long child, String attr, String status, String enable) {
        // The BOM number is built as B plus bomId, and createorg is fixed at 100, the org that has
        // the parameter in PDM_PARAM; a test that needs another org overwrites createorg on the
        // returned object.
        return JSON.parseObject(String.format("{'level':'%s','id':%d,'longnumber':'%s','entrymaterialId':%d,"
                + "'entrymaterialattr':'%s','status':'%s','enable':'%s','createorg':100,'number':'B%d'}",
                level, bomId, longNumber, child, attr, status, enable, bomId));
    }

    @Test
    public void parseCycleReferenceGivesOneRowPerCycleElement() {
        String json = "[{'materialmsg':'A-->B-->A','entryids':'1-2-3'},"
                + "{'materialmsg':'A-->B-->C-->B','entryids':'300-400-100-200'}]";
        // Start group 5: the first record repeats A only at its end, so the whole path is the
        // cycle and ids 1, 2, 3 each give a row. In the second record the last element B first
        // appears at index 1, so the path is cut to B-->C-->B and only the ids from index 1 on,
        // 400, 100, 200, are used under group 6; id 300 is dropped.
        assertEquals(Arrays.asList("5:1:A-->B-->A", "5:2:A-->B-->A", "5:3:A-->B-->A",
                "6:400:B-->C-->B", "6:100:B-->C-->B", "6:200:B-->C-->B"),
                rows(new BomForwardSearchBusiness().parseCycleReference(json, 5)));
    }

    @Test
    public void parseCycleReferenceSkipsShortRecordsAndTakesLastDuplicate() {
        BomForwardSearchBusiness business = new BomForwardSearchBusiness();
        // An empty string yields an empty list rather than an exception.
        assertTrue(business.parseCycleReference("", 1).isEmpty());
        // 少于两个元素的记录不占组号；分录ID用完即止；无重复时取整条路径；取最后一个有前序重复的元素
        String json = "[{'materialmsg':'A','entryids':'1-2'},{'materialmsg':'A-->B','entryids':'7'},"
                + "{'materialmsg':'A-->B-->C-->A','entryids':'1-2'},{'materialmsg':'X-->Y','entryids':'8-9'},"
                + "{'materialmsg':'A-->B-->C-->B-->D-->C','entryids':'1-2-3-4-5-6'}]";
        // Trace: A has one material and A-->B only one entry id, so neither yields rows and the
        // first group stays 1. A-->B-->C-->A has four elements but ids 1-2, so rows stop after
        // two. X-->Y has no repeat and takes group 2 with its full path. In the last record B
        // repeats at index 3 and C at index 5; the later one wins, so the cycle starts at index 2
        // and ids 3 to 6 follow.
        assertEquals(Arrays.asList("1:1:A-->B-->C-->A", "1:2:A-->B-->C-->A", "2:8:X-->Y", "2:9:X-->Y",
                "3:3:C-->B-->D-->C", "3:4:C-->B-->D-->C", "3:5:C-->B-->D-->C", "3:6:C-->B-->D-->C"),
                rows(business.parseCycleReference(json, 1)));
    }

    @Test
    public void buildCompletenessResultFlagsLeafMaterialsAndUnauditedBoms() {
        StandInHost.load(PDM_PARAM);
        // Three levels under long numbers 11, 11-21 and 11-21-31. BOM 501 is status C and enabled,
        // 502 has status A, and 503 has enable 0. Their children are materials 2, 3 and 4, with
        // attributes 10040 and 10030, both listed in org 100's parameter.
        JSONArray array = new JSONArray(Arrays.asList(row("1", 501, "11", 2, "10040", "C", "1"),
                row("2", 502, "11-21", 3, "10030", "A", "1"), row("3", 503, "11-21-31", 4, "10030", "C", "0")));
        Set<Long> materials = new HashSet<>();
        // An empty string is expected back. All rows go under key 501, the BOM of the level-1 row,
        // and each keeps its own BOM id as bomid.
        assertEquals("", BomForwardSearchBusiness.buildCompletenessResult(array, tree, errors, unaudited, materials));
        assertEquals(Collections.singleton(501L), tree.keySet());
        assertEquals(Arrays.asList("11", "11-21", "11-21-31"),
                tree.get(501L).stream().map(m -> m.get("longnumber")).collect(Collectors.toList()));
        assertEquals(502L, tree.get(501L).get(1).get("bomid"));
        // Only material 4 is flagged: it hangs from the deepest row, which no deeper row follows.
        // Materials 2 and 3 are children of rows that a deeper row follows.
        assertEquals(ids(4L), errors.get(501L));
        // 501 is absent because it is both status C and enabled; 502 and 503 each fail one of the
        // two.
        assertEquals(ids(502L, 503L), unaudited.get(501L));
        // The materials set collects every child material, flagged or not.
        assertEquals(ids(2L, 3L, 4L), materials);
        // getChkMatAttrParam returns the raw parameter string, empty segment included. Asking
        // getBizAppParam for a parameter name the app does not have gives an empty string, not
        // null.
        assertEquals("10040,,10030", BomForwardSearchBusiness.getChkMatAttrParam(100L));
        assertEquals("", BomForwardSearchBusiness.getBizAppParam(100L, "other", "pdm"));
    }

    @Test
    public void buildCompletenessResultBranches() {
        StandInHost.load(PDM_PARAM);
        // An empty array with a null materials set returns an empty string and adds no tree or
        // unaudited entry, so the set argument may be null.
        assertEquals("", BomForwardSearchBusiness.buildCompletenessResult(new JSONArray(), tree, errors, unaudited, null));
        assertTrue(tree.isEmpty() && unaudited.isEmpty());
        // 没有第一层的行时用键 0；已有集合被追加
        errors.put(0L, ids(9L));
        unaudited.put(0L, ids(8L));
        BomForwardSearchBusiness.buildCompletenessResult(new JSONArray(Collections.singletonList(
                row("2", 502, "11-21", 3, "10040", "C", "0"))), tree, errors, unaudited, null);
        assertEquals(ids(9L, 3L), errors.get(0L));
        assertEquals(ids(8L, 502L), unaudited.get(0L));
        // 第一行的组织没有该参数：不检查子项物料；已审核且启用的 BOM 不记录
        JSONObject other = row("1", 601, "31", 5, "10040", "C", "1");
        // With org 200 the parameter is absent, so child 5, whose attribute 10040 would be checked
        // under org 100, goes unchecked.
        other.put("createorg", 200);
        errors.clear();
        unaudited.clear();
        BomForwardSearchBusiness.buildCompletenessResult(new JSONArray(Collections.singletonList(other)),
                tree, errors, unaudited, null);
        assertTrue(errors.isEmpty() && unaudited.isEmpty());
        // The tree still records the single row under its level-1 BOM id 601.
        assertEquals(1, tree.get(601L).size());
    }

    @Test
    public void buildCompletenessResultFromMaterialBuildsOneNodeTree() {
        // Only the bd_material entity is loaded, with material 2; material 3, used in the next
        // test, has no record.
        StandInHost.load("{'entities':{'bd_material':{'fields':{'number':'text','name':'localestring'}}},"
                + "'records':{'bd_material':[{'id':2,'number':'M2','name':'物料2'}]}}");
        // Key 0 is seeded with an empty list; after the call it holds exactly one node, so the
        // call adds to the existing list.
        tree.put(0L, new ArrayList<>());
        Map<String, Object> bomMap = new HashMap<>();
        bomMap.put("materialid", 2L);
        // The org is an Integer here, yet the node's org is expected as Long 100.
        bomMap.put("org", 100);
        // 25 copies of a 10-character string give 250 characters; bizexceinfo keeps the first 200.
        String message = String.join("", Collections.nCopies(25, "0123456789"));
        BomForwardSearchBusiness.buildCompletenessResult(bomMap, tree, errors, unaudited, null, message);
        Map<String, Object> node = tree.get(0L).get(0);
        assertEquals(1, tree.get(0L).size());
        assertEquals("M2", node.get("number"));
        assertEquals("物料2", node.get("name"));
        assertEquals(100L, node.get("org"));
        assertEquals(message.substring(0, 200), node.get("bizexceinfo"));
    }

    @Test
    public void buildCompletenessResultFromMaterialBranches() {
        StandInHost.load("{'entities':{'bd_material':{'fields':{'number':'text','name':'localestring'}}},"
                + "'records':{'bd_material':[{'id':2,'number':'M2','name':'物料2'}]}}");
        // A map without materialid, and then a material id with no record, both add nothing and
        // throw nothing.
        BomForwardSearchBusiness.buildCompletenessResult(new HashMap<>(), tree, errors, unaudited, null, "x");
        Map<String, Object> bomMap = new HashMap<>();
        bomMap.put("materialid", 3L);
        BomForwardSearchBusiness.buildCompletenessResult(bomMap, tree, errors, unaudited, null, "x");
        assertTrue(tree.isEmpty());
        // Long 组织照存，其他类型不存；短消息完整保留
        bomMap.put("materialid", 2L);
        // A Long org is stored unchanged, and a 5-character message is kept whole.
        bomMap.put("org", 7L);
        BomForwardSearchBusiness.buildCompletenessResult(bomMap, tree, errors, unaudited, null, "short");
        assertEquals(7L, tree.get(0L).get(0).get("org"));
        assertEquals("short", tree.get(0L).get(0).get("bizexceinfo"));
        // A String org, even a numeric one, leaves the node without an org key.
        bomMap.put("org", "7");
        BomForwardSearchBusiness.buildCompletenessResult(bomMap, tree, errors, unaudited, null, "short");
        assertFalse(tree.get(0L).get(0).containsKey("org"));
    }

    @Test
    public void getBomFilterJsonAppliesCallerMapLast() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("configcode", 9L);
        paramMap.put("extra", "e");
        // The fixed arguments land under bomId, org, materialid, num, expandConfig and showtype.
        // purexpand false and model model_pdm are set without being passed. Every paramMap entry,
        // configcode 9 and extra, also appears in the result.
        JSONObject json = BomForwardSearchBusiness.getBomFilterJson(1L, 100L, 2L, BigDecimal.TEN, 3L, null, "A", 4L, paramMap);
        assertEquals(1L, json.get("bomId"));
        assertEquals(2L, json.get("materialid"));
        assertEquals(100L, json.get("org"));
        assertEquals(BigDecimal.TEN, json.get("num"));
        assertEquals(3L, json.get("expandConfig"));
        assertEquals("A", json.get("showtype"));
        assertEquals(false, json.get("purexpand"));
        assertEquals("model_pdm", json.get("model"));
        assertEquals(9L, json.get("configcode"));
        assertEquals("e", json.get("extra"));
    }

    private void loadBoms() {
        // BOM 601 (B1, status C, enabled) owns entry ids 21 and 23, and BOM 602 (B2, status A,
        // enable 0) owns 31. The tests below expect a BOM to be found by the entry id that ends a
        // lower row's long number.
        StandInHost.load("{'entities':{'pdm_mftbom':{'fields':{'number':'text','status':'text','enable':'text','entry':{'fields':{}}}}},"
                + "'records':{'pdm_mftbom':[{'id':601,'number':'B1','status':'C','enable':'1','entry':[{'id':21},{'id':23}]},"
                + "{'id':602,'number':'B2','status':'A','enable':'0','entry':[{'id':31}]}]}}");
    }

    private static Map<String, Object> node(String longNumber) {
        // Rows carry only longnumber, which is enough for getALLbomID in these tests.
        return Collections.singletonMap("longnumber", longNumber);
    }

    @Test
    public void getALLbomIDMapsLongNumberToBomOfLowerEntry() {
        loadBoms();
        Map<Long, List<Map<String, Object>>> allBomTree = Collections.singletonMap(1L,
                Arrays.asList(node("11"), node("11-21"), node("11-21-31")));
        // Trace: 11 is followed by 11-21, whose last segment 21 is an entry of BOM 601, so key 11
        // gets B1. 11-21 is followed by 11-21-31, and entry 31 belongs to 602. The deepest row has
        // no lower row and gets no key, hence size 2.
        Map<String, Map<String, String>> result = BomForwardSearchBusiness.getALLbomID(allBomTree);
        assertEquals(2, result.size());
        Map<String, String> b1 = new HashMap<>();
        b1.put("number", "B1");
        b1.put("status", "C");
        b1.put("enable", "1");
        // All values, the id included, come back as strings.
        b1.put("id", "601");
        assertEquals(b1, result.get("11"));
        assertEquals("602", result.get("11-21").get("id"));
    }

    @Test
    public void getALLbomIDBranches() {
        loadBoms();
        // 空长编码跳过；下一层不含本长编码的跳过；不跨树配对；多行时最后一行定，无 BOM 时为 null
        Map<Long, List<Map<String, Object>>> allBomTree = new HashMap<>();
        // Key 11 has two lower rows: 11-21, whose entry 21 is in BOM 601, then 11-22, whose entry
        // 22 is in no BOM, so the later one leaves null. 12 has only 13-23 below it, which does
        // not contain 12, and 12-21 in tree 2 is not matched with it. Rows with no lower row, such
        // as 11-21 and 11-22, give no key.
        allBomTree.put(1L, Arrays.asList(node(""), node("11"), node("11-21"), node("11-22"), node("12"), node("13-23")));
        allBomTree.put(2L, Collections.singletonList(node("12-21")));
        Map<String, Map<String, String>> result = BomForwardSearchBusiness.getALLbomID(allBomTree);
        assertEquals(new HashSet<>(Arrays.asList("11")), result.keySet());
        assertNull(result.get("11"));
    }
}
