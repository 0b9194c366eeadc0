/*
 * Tests the role list operations adduser and addorg, and the user-role list, logged in as users
 * from the same data file. Each operation opens a dialog for the selected roles, and saving its
 * entry rows writes upm_userrole or upm_roleorg rows. The tests then query those rows by role id.
 */
package kd.scmc.upm.formplugin.vehiclerole;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.upm.ConsoleTest;
import kd.scmc.upm.TestData;

class VehicleRoleListPluginTest extends ConsoleTest {

    @BeforeEach
    void data() {
        TestData.load("r10.json");
    }

    @Test
    void addsUsersToTheSelectedRole() {
        String list = run("login R10-U1", "list upm_role");
        // Row 1 first gets R10-U2, the same user as row 0, which is refused as a duplicate; it
        // then gets R10-U3, and the dialog saves.
        String out = run("select list " + rowOf(list, "number=R10-ROLE2,"), "op adduser", "addrow entry",
            "set entry.userid 1 R10-U2", "click btn_ok", "set entry.userid 1 R10-U3", "click btn_ok",
            "query upm_userrole userid.number roleid = 22102");
        // Row 0 is filled with the selected role and user R10-U2, and the added row gets the same
        // roleid.
        assertTrue(out.contains("[0] id=0, seq=1, roleid=R10-ROLE2, userid=R10-U2"));
        assertTrue(out.contains("entry[1].roleid = R10-ROLE2"));
        // The duplicate message counts rows from 1, and the confirm is cancelled.
        assertTrue(out.contains("tip: 分配用户第2行与1行重复") && out.contains("op btn_ok cancelled"));
        assertTrue(out.contains("closed upm_adduserrole") && out.contains("success: 分配成功"));
        // Role 22102 ends with exactly these two users.
        assertTrue(out.contains("2 rows\n  userid.number=R10-U2\n  userid.number=R10-U3"));
    }

    @Test
    void replacesTheAssignmentsOfEverySelectedRole() {
        String list = run("login R10-U1", "list upm_role");
        // Two roles are selected at once.
        String roles = "select list " + rowOf(list, "number=R10-ROLE1,") + " " + rowOf(list, "number=R10-ROLE3,");
        String out = run(roles, "op adduser", "click btn_ok");
        // Confirming the rows of both roles unchanged closes the dialog with no duplicate tip.
        assertTrue(out.contains("closed upm_adduserrole") && !out.contains("重复"), out);
        out = run("list upm_role", roles, "op addorg", "click btn_ok", "query upm_roleorg orgid.number roleid = 22103");
        // After confirming, role 22103 keeps one organisation.
        assertTrue(out.endsWith("1 rows\n  orgid.number=R10-ORG2\n"), out);
        out = run("list upm_role", roles, "op addorg", "set entry.roleid 1 null", "click btn_ok",
            "query upm_roleorg orgid.number roleid = 22103");
        // Clearing roleid on row 1 and confirming leaves role 22103 with no organisation, and no
        // error is printed.
        assertTrue(!out.contains("error:") && out.contains("closed upm_addroleorg") && out.endsWith("0 rows\n"), out);
    }

    @Test
    void myRolesNarrowsTheListToTheUsersRoles() {
        // R10-U1 sees its own row and not R10-ROLE2; R10-U4 sees no rows.
        String mine = run("login R10-U1", "list upm_userrole");
        assertTrue(mine.contains("roleid=R10-ROLE1, userid=R10-U1") && !mine.contains("R10-ROLE2"));
        assertTrue(run("login R10-U4", "list upm_userrole").contains("rows of upm_userrole: 0"));
    }
}
