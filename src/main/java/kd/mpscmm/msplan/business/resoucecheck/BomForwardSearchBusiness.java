/*
 * Builds and checks BOM tree data for resource checking from BOM expansion results. The static
 * buildCompletenessResult overloads store rows under a root key in the caller's allBomTree map:
 * one from a full expansion JSON array, the other as a single top-level node for a material. The
 * array overload also records, under the same root key, the entry materials that should have a
 * child BOM but sit at a leaf, and the BOMs not in status "C" or not enabled. getALLbomID later
 * maps each long number in those trees to the BOM owning its next-level entry. parseCycleReference
 * turns cycle detection results into CycleReferenceInfo rows, one group number per cycle.
 * getBizAppParam reads an application parameter for an organisation.
 */
package kd.mpscmm.msplan.business.resoucecheck;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msplan.resourcecheck.consts.CycleReferenceInfo;

public class BomForwardSearchBusiness {

    /**
     * Adds nothing when bomMap is empty or when no material is found for its "materialid".
     * Otherwise it replaces whatever list is stored under key 0 with one node holding the
     * material's number and name, the org and the message.
     */
    public static void buildCompletenessResult(Map<String, Object> bomMap,Map<Long, List<Map<String, Object>>> allBomTree,
                          Map<Long, Set<Long>> errorBomTreeMap,Map<Long, Set<Long>> unauditBomMap, Object o, String retArrayMsg){

        Long TOP_LEVEL_KEY = 0L;

        if(bomMap.isEmpty()){
            return;
        }
        //特殊处理，将结构组成BomList结构，添加进去
        Long materialId = (Long)bomMap.get("materialid");
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,name,number", new QFilter[]{new QFilter("id", "in", materialId)});
        Map<String, Object>  bomTreeMap = new HashMap<>(16);
        if(material !=null){
            bomTreeMap.put("number",material.getString("number"));
            bomTreeMap.put("name", material.getString("name"));
            Object org = bomMap.get("org");
            // An Integer org is widened to Long and a Long is kept; an org of any other type is
            // left out of the node.
            if(org instanceof  Integer){
                bomTreeMap.put("org",((Integer)org).longValue());
            }
            if(org instanceof  Long){
                bomTreeMap.put("org",org);
            }

            // The message is cut to at most 200 characters, e.g. a 250-character message keeps
            // only its first 200.
            bomTreeMap.put("bizexceinfo",retArrayMsg.length()>200?retArrayMsg.substring(0,200):retArrayMsg);
            allBomTree.put(TOP_LEVEL_KEY, new ArrayList<>(Collections.singletonList(bomTreeMap)));
        }

    }

    /**
     * 解析循环引用数据
     * @param jsonResult JSON格式的循环引用结果，格式为[{"materialmsg":"A-->B-->C-->A","entryids":"300-400-100"},...]
     * @param startGroupNo 起始组号
     * @return CycleReferenceInfo列表，包含解析后的循环引用信息
     * @throws KDBizException 数据不是合法的JSON或记录缺少字段时抛出
     */
    public List<CycleReferenceInfo> parseCycleReference(String jsonResult, int startGroupNo) {
        // Each record's path and entry ids line up by position. For example "A-->B-->C-->A" with
        // "300-400-100" gives a whole-path cycle starting at index 0. Three rows follow for
        // entries 300, 400 and 100, since the loop also stops at the end of the id list, and they
        // share group startGroupNo and the full path. The next record gets startGroupNo + 1.
        List<CycleReferenceInfo> resultList = new ArrayList<>();

        if (StringUtils.isEmpty(jsonResult)) {
            return resultList;
        }

        try {
            // 解析JSON字符串为JSONArray
            JSONArray jsonArray = JSON.parseArray(jsonResult);

            int currentGroupNo = startGroupNo;

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                String materialMsg = jsonObj.getString("materialmsg");
                String entryIds = jsonObj.getString("entryids");

                // 分割物料路径和分录ID
                String[] pathElements = materialMsg.split("-->");
                String[] entryIdArray = entryIds.split("-");

                // A record with fewer than two path elements or fewer than two ids is skipped
                // without using up a group number.
                if (pathElements.length < 2 || entryIdArray.length < 2) {
                    continue;
                }

                // 提取嵌套循环路径
                PathInfo pathInfo = extractNestedPathInfo(pathElements);
                String nestedPath = pathInfo.getPath();
                int startIndex = pathInfo.getStartIndex();

                if (StringUtils.isEmpty(nestedPath)) {
                    continue;
                }

                // 解析循环路径上的物料
                String[] pathParts = nestedPath.split("-->");

                // 构建CycleReferenceInfo对象
                // 只为真正参与循环的部分创建记录
                int pathLength = pathParts.length;

                // 为循环路径上的每部分创建一行记录
                // 每部分对应正确的分录ID（按位置）
                for (int j = 0; j < pathLength && startIndex + j < entryIdArray.length; j++) {
                    CycleReferenceInfo info = new CycleReferenceInfo();

                    // startIndex shifts the ids to where the cycle begins. For "X-->A-->B-->A"
                    // with "1-2-3" the cycle is "A-->B-->A" from index 1, so entries 2 and 3 are
                    // recorded.
                    info.setEntryId(entryIdArray[startIndex + j]);
                    info.setGroupNo(String.valueOf(currentGroupNo));
                    info.setReferencePath(nestedPath);

                    resultList.add(info);
                }

                // Incremented once per record that reaches this point, so each accepted cycle gets
                // its own consecutive group number.
                currentGroupNo++;
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("循环引用数据解析失败：%s",
                    "BomForwardSearchBusiness_0", "mpscmm-msplan-business"), e.getMessage()));
        }

        return resultList;
    }

    /**
     * 提取嵌套循环信息
     * @param pathElements 物料路径数组
     * @return 包含循环路径和起始索引的对象
     */
    private PathInfo extractNestedPathInfo(String[] pathElements) {
        // Returns the cycle portion of the path and the index where it starts; an empty path with
        // index 0 means no usable path.
        if (pathElements == null || pathElements.length < 2) {
            return new PathInfo("", 0);
        }

        // 检查首尾是否相同（最简单的循环）
        if (pathElements[0].equals(pathElements[pathElements.length - 1])) {
            // 返回整个路径，起始索引为0
            return new PathInfo(String.join("-->", pathElements), 0);
        }

        // 从后向前查找第一个重复元素
        for (int i = pathElements.length - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (pathElements[j].equals(pathElements[i])) {
                    // 找到重复元素，提取从j到i的部分
                    StringBuilder nestedPath = new StringBuilder();
                    for (int k = j; k <= i; k++) {
                        if (k > j) {
                            nestedPath.append("-->");
                        }
                        nestedPath.append(pathElements[k]);
                    }
                    return new PathInfo(nestedPath.toString(), j);
                }
            }
        }

        // 未找到循环，返回原始路径，起始索引为0
        return new PathInfo(String.join("-->", pathElements), 0);
    }

    /**
     * 内部类，用于携带路径信息和起始索引
     */
    private static class PathInfo {
        private String path;
        private int startIndex;

        public PathInfo(String path, int startIndex) {
            this.path = path;
            this.startIndex = startIndex;
        }

        public String getPath() {
            return path;
        }

        public int getStartIndex() {
            return startIndex;
        }
    }


    /**
     * Returns an empty string at once for an empty array. Otherwise each row is copied into a map
     * under the same keys, with "id" stored as "bomid". The list is stored in allBomTree under the
     * root BOM id. When materialAllIds is not null it also collects every row's entry material id.
     */
    public static String buildCompletenessResult(JSONArray retArray,Map<Long, List<Map<String, Object>>> allBomTree,
                          Map<Long, Set<Long>> errorBomTreeMap,Map<Long, Set<Long>> unauditBomMap, Set<Long> materialAllIds){
        if(retArray.isEmpty()){
            return "";
        }

        //步骤0 ：数据组装
        Long id = 0L;
        List<Map<String, Object>>  bomTreeList = new ArrayList<>(8);
        for (int i = 0; i < retArray.size(); i++) {
            JSONObject jsonObj = retArray.getJSONObject(i);
            Long entryId = jsonObj.getLong("entry_Id");
            Long materialId = jsonObj.getLong("materialId");
            Long entryMaterialId = jsonObj.getLong("entrymaterialId");
            Long materialInfo = jsonObj.getLong("materialInfo");
            Long entrymaterialInfo = jsonObj.getLong("entrymaterialInfo");
            if(materialAllIds!=null){
                materialAllIds.add(entryMaterialId);
            }
            String number = jsonObj.getString("number");
            Long createOrg = jsonObj.getLong("createorg");
            String entryMaterialAttr = jsonObj.getString("entrymaterialattr");
            String status = jsonObj.getString("status");
            String enable = jsonObj.getString("enable");
            String level = jsonObj.getString("level");
            String longnumber = jsonObj.getString("longnumber");
            Long bomId = jsonObj.getLong("id");
            // The key is the BOM id of the last row with level "1"; if no row has that level the
            // list is stored under 0.
            if ("1".equals(level)) { // 如果是第一层，作为根节点
                id = bomId;
            }
            Map<String, Object> bomTreeMap = new HashMap<>(16);
            bomTreeMap.put("entry_Id", entryId);
            bomTreeMap.put("materialId", materialId); //父项物料
            bomTreeMap.put("entrymaterialId", entryMaterialId); //子项物料
            bomTreeMap.put("materialInfo", materialInfo); //父项物料信息
            bomTreeMap.put("entrymaterialInfo",entrymaterialInfo); //子项物料信息
            bomTreeMap.put("number", number);
            bomTreeMap.put("longnumber", longnumber);
            bomTreeMap.put("createorg", createOrg);
            bomTreeMap.put("entrymaterialattr", entryMaterialAttr);
            bomTreeMap.put("status", status);
            bomTreeMap.put("enable", enable);
            bomTreeMap.put("level", level);
            bomTreeMap.put("bomid", bomId);
            bomTreeList.add(bomTreeMap);
        }

        allBomTree.put(id, bomTreeList);

        // The organisation of the first row alone decides which parameter value is read.
        Long orgId = retArray.getJSONObject(0).getLong("createorg");
        //步骤1，校验需要存在子BOM的物料属性
        // 根据组织获取需要检测的物料属性参数
        StringBuilder chkMsg = new StringBuilder();
        String needChildBomMatAttr = getChkMatAttrParam(orgId);
        if(!kd.bos.util.StringUtils.isEmpty(needChildBomMatAttr)) {
            Set<String> materialAttrSet = buildMaterialAttrSet(needChildBomMatAttr);
            // The parameter lists the entry material attributes that need a child BOM; when it is
            // empty or has no entries, the leaf check is skipped.
            if(!materialAttrSet.isEmpty()) {
                //需要检测到物料属性集合
                //步骤1： 根据物料属性集合找到关联长编码集合
                Set<String> longNumberSet = retArray.stream()
                        .filter(p->materialAttrSet.contains(((JSONObject) p).getString("entrymaterialattr")))
                        .map(p->((JSONObject) p).getString("longnumber")).collect(Collectors.toSet());

                //步骤2： 根据长编码集合找到包含长编码且只出现过一次的记录
                Set<String> notChildLongNumberSet = new HashSet<>(16);
                for(String longNumber:longNumberSet){
                    // A long number counts as a leaf when no other long number in the array
                    // contains it. For example "10-20" is also contained in "10-20-30", giving a
                    // set of 2, so it is not a leaf; "10-20-30" gives a set of 1, so it is.
                    Set<String> childLongNumberSet = retArray.stream().filter(p->((JSONObject) p).getString("longnumber").indexOf(longNumber)>=0)
                            .map(p->((JSONObject) p).getString("longnumber")).collect(Collectors.toSet());
                    if(childLongNumberSet.size()<=1){
                        notChildLongNumberSet.add(longNumber);
                    }
                }
                //步骤3： 根据longnumber集合找到末端节点的非子项节点
                if(!notChildLongNumberSet.isEmpty()) {
                    Set<Long> materialIdSet = retArray.stream().filter(p->notChildLongNumberSet.contains(((JSONObject) p).getString("longnumber")))
                            .map(p->((JSONObject) p).getLong("entrymaterialId")).collect(Collectors.toSet());

                    // 更新错误BOM树映射
                    Set<Long> ids = errorBomTreeMap.get(id);
                    // Entries already stored for this root are kept and the new material ids are
                    // merged in, so repeated calls for the same root accumulate.
                    if (ids == null) {
                        ids = new HashSet<>(8);
                    }
                    ids.addAll(materialIdSet);
                    errorBomTreeMap.put(id, ids);
                }
            }
        }
        //步骤2,未审核或未启用的BOM
        Set<Long> unauditBomIds = retArray.stream().filter(p->!"C".equals(((JSONObject) p).getString("status"))
                || !"1".equals(((JSONObject) p).getString("enable"))).map(p->((JSONObject) p).getLong("id")).collect(Collectors.toSet());
        if(!unauditBomIds.isEmpty()){
            // 未审核BOM树映射
            Set<Long> ids = unauditBomMap.get(id);
            if (ids == null) {
                ids = new HashSet<>(8);
            }
            ids.addAll(unauditBomIds);
            unauditBomMap.put(id, ids);
        }
        return chkMsg.toString();
    }

    public static String getChkMatAttrParam(Long orgId){
        // Reads parameter "needchildbommatattr" of the "pdm" application for the organisation.
        return getBizAppParam(orgId,"needchildbommatattr","pdm");
    }

    /**
     * 获取系统参数
     * @param orgId 组织ID
     * @param paramNumber 参数编码
     * @param bizAppNum 应用编码
     * @return 参数值
     */
    public static String getBizAppParam(Long orgId,String paramNumber,String bizAppNum){
        // The application is looked up by number to get its id and org function, which become the
        // AppParam's app id and view type. The account book is set to 0 and the value is read from
        // the cached application parameters.
        AppParam appParam = new AppParam();

        // 获取应用信息
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[]{new QFilter("number", "=", bizAppNum)});

        // 设置应用ID和组织模式
        appParam.setAppId(bizApp.getString("id"));
        appParam.setViewType(bizApp.getString("orgfunc"));
        appParam.setOrgId(orgId);
        appParam.setActBookId(0L);

        // 加载应用参数
        Map<String, Object> systemParams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

        // 获取参数值
        return (String) systemParams.getOrDefault(paramNumber, "");
    }


    /**
     * 构建物料属性集合，用于比较
     * @param needChildBomMatAttr 物料属性编码，用逗号分隔传进来
     * @return 物料属性集合
     */
    private static Set<String> buildMaterialAttrSet(String needChildBomMatAttr) {
        // Empty pieces from doubled or trailing commas are dropped, e.g. "a,,b," yields {a, b}.
        return Arrays.stream(needChildBomMatAttr.split(","))
                     .filter(kd.bos.util.StringUtils::isNotEmpty)
                     .collect(Collectors.toSet());
    }

    private static String getMaterialNumberByIdSet(Set<Long> materialIdSet){
        // Returns the numbers of the given materials in Set.toString form, such as "[N1, N2]", in
        // no set order; duplicate numbers appear once.
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                "number",new QFilter[]{new QFilter("id","in",materialIdSet)});
        Set<String> matset = materialMap.values().stream().map(p->p.getString("number")).collect(Collectors.toSet());
        return matset.toString();
    }

    private static String getBomNumberByIdSet(Set<Long> bomIdSet){
        // Same as the material lookup, but for the numbers of the given BOMs.
        Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
                "number",new QFilter[]{new QFilter("id","in",bomIdSet)});
        Set<String> numberSet = bomMap.values().stream().map(p->p.getString("number")).collect(Collectors.toSet());
        return numberSet.toString();
    }

    public static JSONObject getBomFilterJson(Long bomId, Long orgId, Long materialId, BigDecimal qty, Long expandConfig, Date expendbomtime,
                                              String type, Long routeId, Map<String, Object> paramMap){
        JSONObject paramObject = new JSONObject(16);
        paramObject.put("bomId", bomId);
        paramObject.put("materialid", materialId);
        paramObject.put("searchDate", expendbomtime); // 展开时间
        paramObject.put("configcode", 0L); // 方案号为0
        paramObject.put("expandConfig", expandConfig); // 展开配置
        paramObject.put("org", orgId); // 组织
        paramObject.put("num", qty); // 数量
        paramObject.put("showtype", type); // 展开类型
        paramObject.put("purexpand", false); // 是否是采购BOM展开
        paramObject.put("model", "model_pdm");

        // The caller's entries are added last, so any key they share with the defaults above
        // replaces the default value.
        paramObject.putAll(paramMap);// 追加调用方传入的参数
        return paramObject;
    }

    public static Map<String, Map<String,String>> getALLbomID(Map<Long, List<Map<String, Object>>> allBomTree){
        //Map<长编码,下一层分录所属BOM信息>
        Map<String, Map<String,String>> longNumberMap = new HashMap<>(8);
        //长编码中包含的所有分录ID集合
        Set<Long> bomIdSet = allBomTree.values().stream()
                .flatMap(Collection::stream)
                .map(bom -> (String) bom.get("longnumber"))
                .filter(longNumber -> longNumber != null && !longNumber.isEmpty())
                .flatMap(longNumber -> {
                    String[] parts = longNumber.split("-");
                    return Arrays.stream(parts);
                })
                .filter(part -> !part.isEmpty())
                .map(Long::parseLong)
                .collect(Collectors.toSet());

        // 批量查询BOM信息
        Map<Long, Map<String,String>> parentCodeToBomIdMap = batchQueryBomIdByCodes(bomIdSet);

        // For each row, children are the rows of the same tree whose long number has exactly one
        // more part and contains the row's long number. The child's last part is the next-level
        // entry id, and the BOM owning that entry is stored under the row's long number. For
        // "10-20" and child "10-20-30", entry 30's BOM info is stored under "10-20". A later child
        // overwrites an earlier one, and the value is null when no BOM owns that entry.
        allBomTree.forEach((bomId,bomList)->{
            for(Map<String,Object> bom:bomList){
                String longNumber = (String)bom.get("longnumber");
                if(longNumber==null|| longNumber.length()== 0){
                    continue;
                }

                String[] longNumbers = longNumber.split("-");

                for(Map<String,Object> bom2:bomList) {
                    String longNumber2 = (String)bom2.get("longnumber");
                    String[] longNumbers2 = longNumber2.split("-");
                    if(longNumbers2.length == longNumbers.length+1){//如果多一层,且包含该行长编码
                        if(longNumber2.indexOf(longNumber) == -1){
                            continue;
                        }
                        String parentLongNumber = longNumbers2[longNumbers2.length-1];
                        if(parentLongNumber==null|| parentLongNumber.length()== 0){
                            continue;
                        }
                        Map<String,String> parentBomIdMap = parentCodeToBomIdMap.get(Long.parseLong(parentLongNumber));
                        longNumberMap.put(longNumber,parentBomIdMap);
                    }
                }
            }
        });
        return longNumberMap;
    }

    private static Map<Long, Map<String,String>> batchQueryBomIdByCodes(Set<Long> codes) {
        Map<Long, Map<String,String>> result = new HashMap<>();
        // Null or empty input returns an empty map without querying.
        if (codes == null || codes.isEmpty()) {
            return result;
        }
        QFilter codeFilter = new QFilter("entry.id", "in", codes);
        // Queries one row per matching BOM entry, so a BOM with several matching entries appears
        // once per entry id. Each entry id maps to that BOM's number, enable, status and id, with
        // the id stored as a string.
        DynamicObjectCollection bomColl = QueryServiceHelper.query("pdm_mftbom","id,entry.id,number,enable,status",new QFilter[]{codeFilter});

        for (DynamicObject bom : bomColl) {
            Map<String, String> bomInfo = new HashMap<>(3);
            String number = bom.getString("number");
            String enable = bom.getString("enable");
            String status = bom.getString("status");
            String id = String.valueOf(bom.getLong("id"));
            bomInfo.put("number", number);
            bomInfo.put("enable", enable);
            bomInfo.put("id", id);
            bomInfo.put("status", status);
            Long entryid = bom.getLong("entry.id");
            result.put(entryid, bomInfo);
        }
        return result;
    }

    
}
