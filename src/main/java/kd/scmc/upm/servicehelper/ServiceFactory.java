/*
 * Maps this app's microservice names to their implementation class names. The map is filled once
 * in the static initializer with the master action and master file services.
 */
package kd.scmc.upm.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 单件管理微服务工厂：服务名称 -> 服务实现类
 */
public class ServiceFactory {

    private static final Map<String, String> serviceMap = new HashMap<>(16);

    static {
        serviceMap.put("UpmMasterAcitionService", "kd.scmc.upm.mservice.UpmMasterAcitionServiceImpl");
        serviceMap.put("UpmMasterfileService", "kd.scmc.upm.mservice.UpmMasterfileServiceImpl");
    }
}
