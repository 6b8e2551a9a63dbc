/*
 * UI tests driven through TestFX that sign in to a licensed install laid out before each test,
 * click controls by their ids and check both the screens and the rows written to the database.
 * Besides the owner, each test gets a cashier named clerk, and its windows are closed afterwards.
 * Dialogs are answered through LicensedInstall.answerDialog, whose returned text is compared with
 * the expected message. Database effects are checked by counting rows with LicensedInstall.count.
 */
package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.users.UserDAO;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/** Jobs 4, 5, 6 and 10: viewing users, editing the profile, logging out, the logs. */
class AccountsTest extends FxRobot {

    @BeforeEach
    void install() throws Exception {
        LicensedInstall.layOut();
        // Adds clerk as a Cashier, so every test has at least the owner and this one non-owner
        // user.
        LoginTest.addUser("clerk", "Cashier", "0244000001");
    }

    @AfterEach
    void close() throws Exception {
        // Runs after every test, so the next test starts without this test's windows open.
        LicensedInstall.closeWindows();
    }

    private String text(String id) {
        return lookup(id).queryAs(Label.class).getText();
    }

    private boolean disabled(String id) {
        return lookup(id).queryAs(Button.class).isDisabled();
    }

    /** Types into the fields of the open dialog: id, text, id, text, ... */
    private void fill(String... idsAndTexts) {
        // Sets the text on the FX application thread through interact instead of typing it.
        // Arguments are read in pairs, so an odd count leaves the last id without text and throws
        // ArrayIndexOutOfBoundsException.
        interact(() -> {
            for (int i = 0; i < idsAndTexts.length; i += 2) {
                lookup(idsAndTexts[i]).queryAs(TextField.class).setText(idsAndTexts[i + 1]);
            }
        });
    }

    @Test
    void ownerPagesThroughTheUsersOfTheBusiness() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("#viewUsersButton");
        // Collects the first username shown, whose back button must be disabled, then clicks next
        // until it disables. With only owner and clerk, seen ends with two names, and going back
        // from the last one shows seen.get(0).
        List<String> seen = new ArrayList<>(List.of(text("#username")));
        assertTrue(disabled("#backButton"));
        while (!disabled("#nextButton")) {
            clickOn("#nextButton");
            seen.add(text("#username"));
        }
        // The pager must reach as many users as the users table holds for business 1.
        assertEquals(LicensedInstall.count("users", "businessId = ?", 1), seen.size());
        assertTrue(seen.containsAll(List.of(LicensedInstall.OWNER, "clerk")));
        clickOn("#backButton");
        assertEquals(seen.get(seen.size() - 2), text("#username"));
        assertFalse(disabled("#nextButton"));
    }

    @Test
    void aCashierSeesOnlyOwnRecord() throws Exception {
        LicensedInstall.logIn(this, "clerk", LicensedInstall.PASSWORD);
        clickOn("#viewUsersButton");
        assertEquals("clerk", text("#username"));
        assertEquals("Cashier", text("#userRole"));
        // Both buttons disabled means the pager holds a single record.
        assertTrue(disabled("#nextButton") && disabled("#backButton"));
    }

    @Test
    void editProfileChecksThePasswordsAndLogsTheChange() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("#editProfileButton");
        clickOn("#changePassword");
        // Each submit fixes the error before it: first a 5-character new password, then new
        // passwords that differ, then a wrong current password with matching new ones.
        fill("#userPassword", LicensedInstall.PASSWORD, "#userNewPassword", "short", "#userConfirmPassword", "short");
        clickOn("#submitButton");
        assertEquals("Error: Your password should be 6 or above characters long", LicensedInstall.answerDialog(this, "OK"));
        fill("#userNewPassword", "newpass1", "#userConfirmPassword", "newpass2");
        clickOn("#submitButton");
        assertEquals("Error: New Password do not match", LicensedInstall.answerDialog(this, "OK"));
        // fill changes only the fields it names, so userNewPassword still holds newpass1 from the
        // line above, and confirm is set here to match it.
        fill("#userPassword", "wrong-password", "#userConfirmPassword", "newpass1");
        clickOn("#submitButton");
        assertEquals("Error:Incorrect password", LicensedInstall.answerDialog(this, "OK"));

        fill("#userPassword", LicensedInstall.PASSWORD, "#userFullName", "Ama Owner", "#userEmail", "ama@shop.test");
        clickOn("#submitButton");
        assertEquals("Your Profile has been updated successfully!", LicensedInstall.answerDialog(this, "OK"));
        // Logging in by the new email with newpass1 shows that both the password change and the
        // email change were saved.
        assertEquals("Ama Owner", UserDAO.loginUser("ama@shop.test", "newpass1").getName());
        assertEquals(1, LicensedInstall.count("activity_logs", "userId = ? AND details LIKE ?",
                LicensedInstall.OWNER, "%updated his/her profile"));
    }

    @Test
    void closingTheMainWindowLogsOutAndExits() throws Exception {
        Stage stage = LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        List<Integer> exits = new ArrayList<>();
        // checkPermission is left empty so that everything but exit is allowed. checkExit records
        // the status and throws, so the close handler's exit fails inside fireEvent instead of
        // ending the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            interact(() -> assertThrows(SecurityException.class,
                    () -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST))));
        } finally {
            // Reset in finally, so a failed assertion does not leave exit blocked for the rest of
            // the run.
            System.setSecurityManager(null);
        }
        // Exactly one exit, with status 0, is expected.
        assertEquals(List.of(0), exits);
        assertEquals(1, LicensedInstall.count("activity_logs", "userId = ? AND details LIKE ?",
                LicensedInstall.OWNER, "logged out%"));
    }

    @Test
    void activityAndErrorLogsAreWritten() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        // A count of exactly 1 needs the owner to have no earlier login in this install.
        assertEquals(1, LicensedInstall.count("activity_logs", "userId = ? AND details LIKE ?",
                LicensedInstall.OWNER, "%logged in%"));

        // A name longer than its column fails in the database: the error is shown and logged.
        clickOn("#editProfileButton");
        fill("#userFullName", "x".repeat(201));
        clickOn("#submitButton");
        assertEquals("Error:Something went wrong. Try again.", LicensedInstall.answerDialog(this, "OK"));
        // The exception goes in as XStream XML, which on Java 17 needs the --add-opens of java.sql.
        assertEquals(1, LicensedInstall.count("fx_exceptions", "userId = ? AND exceptionXML LIKE ?",
                LicensedInstall.OWNER, "<java.sql.SQLDataException>%"));
    }
}
