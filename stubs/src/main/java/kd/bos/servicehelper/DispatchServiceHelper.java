// Stand-in of the host platform: calls a micro-service: the class that the serviceMap of
// <prefix>.<app>.servicehelper.ServiceFactory names, its method by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invokeService("kd." + cloudId, appId, serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invokeService("kd.bos", appId, serviceName, methodName, args);
    }

    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName, Object... args) {
        String factory = factoryPrefix + "." + appId + ".servicehelper.ServiceFactory";
        try {
            Class<?> f = Class.forName(factory);
            Field field = f.getDeclaredField("serviceMap");
            field.setAccessible(true);
            String className = (String)((Map<?, ?>)field.get(f.getDeclaredConstructor().newInstance())).get(serviceName);
            if (className == null) {
                throw new KDBizException(factory + " has no service " + serviceName);
            }
            Class<?> c = Class.forName(className);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    // The method runs in-process on a new instance of the service class, where the
                    // platform dispatches the call to the micro-service.
                    return m.invoke(c.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new KDBizException(className + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException)e.getCause();
            }
            throw new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot call " + serviceName + "." + methodName + ": " + e);
        }
    }
}
