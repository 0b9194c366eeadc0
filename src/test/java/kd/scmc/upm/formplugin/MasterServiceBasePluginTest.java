/*
 * Walks through filling the microservice form. The service name and method lookups each give a tip
 * until an app, and then a service, has been chosen. Choosing the app fills the cloud, and rows
 * picked from the app's service list set the name and method before the save.
 */
package kd.scmc.upm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.ConsoleTest;

class MasterServiceBasePluginTest extends ConsoleTest {

    @Test
    void picksAServiceAndItsMethodFromTheAppsFactory() {
        // The first servicename click comes before bizapp is set, and the servicemethod click
        // comes before any service is picked; these produce the two tips.
        String out = run("open upm_mservice", "set number S5-MS", "click servicename", "set bizapp UPM", "set iscus true",
            "click servicemethod", "click servicename", "show entryentity");
        assertTrue(out.contains("tip: 请先选择业务应用。") && out.contains("tip: 请先选择服务名称。"));
        assertTrue(out.contains("bizcloud = SCMC") && out.contains("visible factorypre = true"));
        assertTrue(out.contains("servicename=UpmMasterAcitionService"));
        // rowOf finds UpmMasterfileService's row index in the printed list, so the test does not
        // depend on row order.
        out = run("select entryentity " + rowOf(out, "servicename=UpmMasterfileService"), "click btnok",
            "click servicemethod", "show entryentity");
        assertTrue(out.contains("servicename = UpmMasterfileService"));
        out = run("select entryentity " + rowOf(out, "servicemethod=updateMasterfile"), "click btnok", "op save");
        assertTrue(out.contains("servicemethod = updateMasterfile") && out.contains("op save: success"), out);
        // Reads back the saved record, including the cloud number that choosing the app filled in.
        DynamicObject saved = QueryServiceHelper.queryOne("upm_mservice", "servicename, servicemethod, bizcloud.number",
            new QFilter("number", "=", "S5-MS").toArray());
        assertEquals("UpmMasterfileService", saved.getString("servicename"));
        assertEquals("updateMasterfile", saved.getString("servicemethod"));
        assertEquals("SCMC", saved.getString("bizcloud.number"));
    }
}
