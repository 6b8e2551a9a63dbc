/*
 * Drives the login window of a licensed install with TestFX. A correct password entered with a
 * phone number must open the main window with its six tabs, the business name, a dated version
 * label and three payment methods, and must store the web service's users locally. A wrong
 * password, and a user of type Disabled, are refused with dialogs. Each test starts from
 * LicensedInstall.layOut with no current user and closes every window afterwards. addUser stores
 * extra staff the way account creation does.
 */
package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.security.Digester;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import webservice.WebServiceStandIn;

/** Job 3: logging in behind the licence. */
class LoginTest extends FxRobot {

    @BeforeEach
    void install() throws Exception {
        LicensedInstall.layOut();
        // currentAppUser is static and outlives a test, so it is cleared here; otherwise the
        // refusal test's assertNull could see a user left by an earlier login.
        UserDAO.currentAppUser = null;
    }

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    /** Stores a user of the test's business, password PASSWORD, as UserDAO.createAccount does. */
    static void addUser(String userName, String userType, String phoneNumber) throws Exception {
        User user = new User();
        user.setUserName(userName);
        user.setEmail(userName + "@shop.test");
        user.setName("Staff " + userName);
        user.setPhoneNumber(phoneNumber);
        user.setUserType(userType);
        user.setBusiness(LicensedInstall.business);
        user.setPrivileges(new String[0]);
        user.setDateTimeCreated(new Date());
        // The digest of the shared password is stored, not the plain text, so a later login with
        // PASSWORD matches it.
        UserDAO.createAccount(user, new Digester().doDigest(LicensedInstall.PASSWORD));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rightPasswordByPhoneOpensTheMainWindowAndStoresTheWebUsers() throws Exception {
        // The stand-in hands its users out until an install synchronizes them; this install is new.
        Field held = WebServiceStandIn.class.getDeclaredField("users");
        // The users map is private, so it must be made accessible before it can be read from the
        // instance that LicensedInstall.standIn returns.
        held.setAccessible(true);
        ((Map<String, User>) held.get(LicensedInstall.standIn())).values().forEach(u -> u.setSynkronized(false));

        // A phone number typed in place of a user name still resolves to the owner, as the next
        // assertion checks.
        Stage stage = LicensedInstall.logIn(this, "0244000000", LicensedInstall.PASSWORD);
        assertEquals(LicensedInstall.OWNER, UserDAO.currentAppUser.getUserName());
        assertEquals(6, lookup(".tab-pane").queryAs(TabPane.class).getTabs().size());
        assertTrue(stage.getTitle().contains(LicensedInstall.business.getName()));
        assertEquals(LicensedInstall.business.getName(), lookup("#companyNameLabel").queryAs(Label.class).getText());
        assertTrue(lookup("#versionLabel").queryAs(Label.class).getText()
                .matches("BizBlock Legacy - Version \\d{4}\\.\\d{2}\\.\\d{2}"));
        // The payment methods file exists only once the login has fetched it; the next line counts
        // its three entries through BusinessDAO.
        assertTrue(MainClass.resourceManager.paymentMethodsFileExists());
        assertEquals(3, BusinessDAO.getClientPaymentMethods().size());
        // The stand-in's cashier is stored with its own password; its owner (another e-mail)
        // leaves the install's owner as it is.
        assertEquals("Cashier", UserDAO.loginUser("cashier1", "cashier-pass-1").getUserType());
        assertNotNull(UserDAO.loginUser(LicensedInstall.OWNER, LicensedInstall.PASSWORD));
    }

    @Test
    void wrongPasswordAndDisabledUserAreRefused() throws Exception {
        // This user has the right password but the type Disabled, so the second attempt must fail
        // with "Access Denied!" rather than the invalid-password message.
        addUser("gone", "Disabled", "0244000009");
        Stage stage = LicensedInstall.logIn(this, LicensedInstall.OWNER, "wrong-password");
        assertEquals("Invalid username or password", LicensedInstall.answerDialog(this, "OK"));

        // setText runs inside interact on the FX thread and replaces the text left by the first
        // attempt, where typed keys would be appended to it.
        interact(() -> {
            lookup("#userIDTF").queryAs(TextField.class).setText("gone");
            lookup("#passwordTF").queryAs(TextField.class).setText(LicensedInstall.PASSWORD);
        });
        clickOn("#loginBtn");
        assertEquals("Access Denied!", LicensedInstall.answerDialog(this, "OK"));
        assertNull(UserDAO.currentAppUser);
        // The title is still the login window's, so neither attempt opened the main window.
        assertEquals("User Login", stage.getTitle());
    }
}
