package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Jobs 1 and 2: with no licence files the program opens the activation screen, which the
 *  stand-in's licence service refuses. */
class StartAndActivationTest extends FxRobot {

    @AfterEach
    void close() throws Exception {
        // Drops the log-writing failure this test let through, so it is not reported against the
        // next test.
        WaitForAsyncUtils.clearExceptions();
        // The test turns this off; left off, later tests would not see exceptions raised on the FX
        // thread.
        WaitForAsyncUtils.autoCheckException = true;
        LicensedInstall.closeWindows();
    }

    @Test
    void startWithoutLicenceOpensActivationAndTheServiceRefuses() throws Exception {
        LicensedInstall.standIn();
        Path home = LicensedInstall.freshHome();
        LicensedInstall.startProgram();
        // The licence directory exists as soon as the program starts, before anything is
        // activated.
        assertTrue(Files.isDirectory(home.resolve(".bizblock/licence")));

        // Each submit of an incomplete form names the first empty field, in the order application
        // ID, email, business name, password.
        clickOn("#submitBtn");
        assertEquals("Please enter an application ID.", LicensedInstall.answerDialog(this, "OK"));
        clickOn("#applicationIdTF").write("T1");
        clickOn("#submitBtn");
        assertEquals("Please enter your email address.", LicensedInstall.answerDialog(this, "OK"));
        clickOn("#emailTF").write("owner@shop.test");
        clickOn("#submitBtn");
        assertEquals("Please enter your business name.", LicensedInstall.answerDialog(this, "OK"));
        clickOn("#businessNameTF").write("Corner Shop");
        clickOn("#submitBtn");
        assertEquals("Please enter your password.", LicensedInstall.answerDialog(this, "OK"));
        clickOn("#passwordTF").write("secret1");
        // After showing the refusal the controller tries to write an error log, which a fresh
        // install (no database, no business) cannot hold; that failure only reaches the console.
        WaitForAsyncUtils.autoCheckException = false;
        clickOn("#submitBtn");

        String refusal = LicensedInstall.answerDialog(this, "OK");
        assertFalse(refusal.isBlank());
        // A refused activation writes neither the licence file nor the application file.
        assertFalse(MainClass.resourceManager.licenceFileExists());
        assertFalse(MainClass.resourceManager.applicationFileExists());
    }
}
