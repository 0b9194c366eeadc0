/*
 * Checks the role data isolation helper against fixture r10. For user 22001, each lookup yields
 * one id: role 22101, org 9101, material 9201 and action 9401. isExist depends on which user is
 * logged in.
 */
package kd.scmc.upm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

class RoleDataIsolationHelperTest extends ConsoleTest {

    @Test
    void onlyEnabledRolesOfTheUserGrantOrgsMaterialsAndActions() {
        TestData.load("r10.json");
        assertEquals(List.of(22101L), RoleDataIsolationHelper.getUserRoleList(22001L));
        assertEquals(List.of(9101L), RoleDataIsolationHelper.getUserRoleOrgList(22001L));
        assertEquals(List.of(9201L), RoleDataIsolationHelper.getRoleVehicleList(22101L));
        assertEquals(List.of(9401L), RoleDataIsolationHelper.getRoleActionList(List.of(22101L)));
        // The same org 9101 exists for R10-U1 but not for R10-U4, so isExist reads the current
        // login rather than a fixed user.
        run("login R10-U1");
        assertTrue(RoleDataIsolationHelper.isExist(9101L));
        run("login R10-U4");
        assertFalse(RoleDataIsolationHelper.isExist(9101L));
    }
}
