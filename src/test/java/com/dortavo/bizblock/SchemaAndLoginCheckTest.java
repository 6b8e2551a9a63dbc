/*
 * Lays out a fresh home and install once, lets BusinessDAO.initBusiness build the schema and its
 * owner, then checks the row counts. It runs createDatabaseTables a second time to show the owner
 * row is not duplicated. It then checks that loginUser accepts the owner's name or e-mail with the
 * right password and returns null for a wrong one.
 */
package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.dbconfig.DatabaseDAO;
import com.dortavo.bizblock.users.UserDAO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schema DatabaseDAO creates on a fresh database, and UserDAO's login check on it. */
class SchemaAndLoginCheckTest {

    /**
     * Runs once for the class, so both tests share one database; freshHome must come before
     * writeInstall, and initBusiness last.
     */
    @BeforeAll
    static void install() throws Exception {
        LicensedInstall.freshHome();
        LicensedInstall.writeInstall();
        BusinessDAO.initBusiness(LicensedInstall.business);
    }

    @Test
    void schemaIsCreatedAndASecondRunIsHarmless() throws Exception {
        // A null condition counts every row; the single user is the owner that initBusiness
        // stores.
        assertEquals(1, LicensedInstall.count("users", null));
        assertEquals(0, LicensedInstall.count("inventory_records", null));
        // A second run over existing tables must neither throw nor add rows, as the count after it
        // checks.
        assertDoesNotThrow(() -> new DatabaseDAO().createDatabaseTables());
        assertEquals(1, LicensedInstall.count("users", null));
    }

    @Test
    void loginAcceptsTheRightPasswordByNameOrEmailAndRefusesAWrongOne() throws Exception {
        assertEquals(LicensedInstall.OWNER, UserDAO.loginUser(LicensedInstall.OWNER, LicensedInstall.PASSWORD).getUserName());
        assertEquals(LicensedInstall.OWNER, UserDAO.loginUser("owner@shop.test", LicensedInstall.PASSWORD).getUserName());
        assertNull(UserDAO.loginUser(LicensedInstall.OWNER, "wrong-password"));
    }
}
