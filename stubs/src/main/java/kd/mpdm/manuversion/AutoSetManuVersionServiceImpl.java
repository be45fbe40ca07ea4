/*
 * mpdm 应用的替身：生产版本服务（IAutoSetManuVersionService）。对每个参数行，取 StandInHost 中该物料、
 * 该组织（createorg）在 bomdate 当日有效（生效、失效日期之间，含两端）的 pdm_manuversion 记录。
 */
package kd.mpdm.manuversion;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AutoSetManuVersionServiceImpl {

    /**
     * 参数行：bizorg、material、bomdate（及 workcenter、qty、configure、auxproperty，不参与匹配）。
     * 返回 参数行序号 → (物料id → 有效的生产版本)
     */
    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            Object material = param.get("material");
            Date bomDate = (Date) param.get("bomdate");
            QFilter[] filters = {
                    BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", ((Number) param.get("bizorg")).longValue()),
                    new QFilter("material", "=", material)};
            Set<DynamicObject> versions = new LinkedHashSet<>();
            for (DynamicObject version : BusinessDataServiceHelper.loadFromCache("pdm_manuversion", "id", filters).values()) {
                Date effectDate = version.getDate("effectdate");
                Date invalidDate = version.getDate("invaliddate");
                if ((effectDate == null || !bomDate.before(effectDate))
                        && (invalidDate == null || !bomDate.after(invalidDate))) {
                    versions.add(version);
                }
            }
            Map<Object, Set<DynamicObject>> byMaterial = new HashMap<>();
            byMaterial.put(material, versions);
            result.put(i, byMaterial);
        }
        return result;
    }
}
