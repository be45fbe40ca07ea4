/*
 * 宿主平台（kd.bos）的替身：读取 StandInHost 中某应用、某组织的参数，没有时为空 Map。
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.standin.StandInHost;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return StandInHost.getAppParameters(appParam.getAppId(), appParam.getOrgId());
    }
}
