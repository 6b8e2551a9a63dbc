package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.users.UserDAO;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/** Job 3: logging in behind the licence. */
class LoginTest extends FxRobot {

    @BeforeEach
    void install() throws Exception {
        LicensedInstall.layOut();
    }

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    @Test
    void rightPasswordOpensTheMainWindow() throws Exception {
        Stage stage = LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        assertEquals(LicensedInstall.OWNER, UserDAO.currentAppUser.getUserName());
        assertEquals(6, lookup(".tab-pane").queryAs(TabPane.class).getTabs().size());
        assertTrue(stage.getTitle().contains(LicensedInstall.business.getName()));
        assertTrue(MainClass.resourceManager.paymentMethodsFileExists());
        assertEquals(3, BusinessDAO.getClientPaymentMethods().size());
    }
}
