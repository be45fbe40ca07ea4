/*
 * 宿主平台（kd.bos）的替身：微服务调度。服务登记在类路径资源
 * META-INF/kd-services/<cloud>.<app>.properties 中（服务名=实现类），
 * 本进程内按方法名与参数个数调用该类的实例。
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Object service = SERVICES.computeIfAbsent(cloudId + "." + appId + "." + serviceName,
                key -> createService(cloudId + "." + appId, serviceName));
        Object[] args = paras == null ? new Object[0] : paras;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    // Arguments and the result pass by reference within this process, so the
                    // service can change the caller's objects; a remote platform call hands over
                    // serialized copies.
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.toString());
                }
            }
        }
        throw new KDBizException("No method " + methodName + " on service " + serviceName);
    }

    private static Object createService(String appKey, String serviceName) {
        String resource = "META-INF/kd-services/" + appKey + ".properties";
        Properties registry = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                registry.load(in);
            }
            String className = registry.getProperty(serviceName);
            if (className == null) {
                throw new KDBizException("Service " + serviceName + " is not registered in " + resource);
            }
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
