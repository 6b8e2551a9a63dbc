package com.dortavo.bizblock;

import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class EditUserController implements Initializable, Serializable {

    @FXML
    private TextField userFullName;
    @FXML
    private TextField userEmail;
    @FXML
    private TextField username;
    @FXML
    private CheckBox changePassword;
    @FXML
    private TextField userPassword;
    @FXML
    private TextField userNewPassword;
    @FXML
    private TextField userConfirmPassword;
    @FXML
    private Button submitButton;
    @FXML
    private Button cancelButton;
    @FXML
    private AnchorPane editProfilePane;
    @FXML
    private Stage stage;

    private User user;
    private String oldName, newName, newEmail, oldEmail;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The old name and email are captured only once, when the scene opens. So every log entry
        // written while this scene stays open reports those opening values as the old ones.
        this.user = UserDAO.currentAppUser; // The currently logged in user
        oldName = user.getName(); // We get the user's old name and email address here to be used later 
        oldEmail = user.getEmail();

        setDefaultDetails(); // Sets the initial default profile details of the user
        // The checkbox starts cleared, so initCheckBox below leaves the three password fields
        // disabled.
        changePassword.setSelected(false);
        initCheckBox(); // Disabling all the textfield when the checkbox is not selected

        /*
        Adding an action to the 'ChangePassword' checkbox so that it can enable or disable the textfields when 
        it's actions is performed.
         */
        changePassword.setOnAction((check) -> {
            this.initCheckBox();
        });

        /*
        Adding an action to the 'CancelButton' which closes the current scene when it's action is 
        performed.
         */
        cancelButton.setOnAction((close) -> {
            AppUtil.closeScene(cancelButton);
        });

        /*
        Adding an action to the 'SubmitButton' which updates the user's profile details accordingly
        when it's action is performed.
         */
        submitButton.setOnAction((submit) -> {
            this.updateProfile();
        });

        /*
        Adding an action to the textfields of this editUser scene so that it can submit the User's data
        whenever the 'Enter' key is pressed.
         */
        userFullName.setOnKeyPressed((e) -> {
            // Enter submits only from the name, email and confirm-password fields. Pressing it in
            // the current or new password field does nothing.
            if (e.getCode() == KeyCode.ENTER) {
                this.updateProfile();
            }
        });
        userEmail.setOnKeyPressed((e) -> {
            if (e.getCode() == KeyCode.ENTER) {
                this.updateProfile();
            }
        });
        userConfirmPassword.setOnKeyPressed((e) -> {
            if (e.getCode() == KeyCode.ENTER) {
                this.updateProfile();
            }
        });
    }

    /**
     * This function enables and disables all the textfields whenever the
     * changePassword checkbox is selected or not.
     */
    public void initCheckBox() {
        // This runs at start and on every checkbox action, so the fields' disabled state always
        // follows the checkbox.
        if (changePassword.isSelected() != true) {
            userPassword.setDisable(true);
            userNewPassword.setDisable(true);
            userConfirmPassword.setDisable(true);
        } else {
            userPassword.setDisable(false);
            userNewPassword.setDisable(false);
            userConfirmPassword.setDisable(false);
        }
    }

    /**
     * This function sets the initial default details of the user when the
     * EditUser scene is opened.
     */
    public void setDefaultDetails() {
        this.user = UserDAO.currentAppUser;
        userFullName.setText(user.getName());
        username.setText(user.getUserName());
        userEmail.setText(user.getEmail());
    }

    /**
     * This function updates the new full name of the user if their full name
     * has been changed before submitting it to the database.
     *
     * @return boolean which is either true when the operation was successful
     * and false when it doesn't.
     */
    public boolean updateName() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        boolean success = false;
        // Get the user's new name from the userFullNameTextField        
        String newName = userFullName.getText().trim();

        // The user is re-read here so that updateEmail and updatePassword, which use this field,
        // work on the shared current user object.
        user = UserDAO.currentAppUser; // Get the current user object from the UserDAO
        // An unchanged name returns false without a database call or an alert.
        if (!newName.equals(user.getName())) {
            // The name goes onto the shared user object before updateUser runs. It stays there
            // whatever updateUser returns.
            user.setName(newName);  // We set the new name to the current user object.

            this.newName = newName; // We set the new user's name here

            if (UserDAO.updateUser(user)) {
                success = true;
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * This function updates the new email address of the user if their email
     * address has been changed before submitting it to the database.
     *
     * @return boolean which is either true when the operation was successful
     * and false when it doesn't.
     */
    public boolean updateEmail() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        boolean success = false;
        String email = userEmail.getText().trim();
        // This compares against the user left by updateName. An unchanged email returns false with
        // no alert.
        if (!email.equals(user.getEmail())) {
            if (UserDAO.isValidEmailAddress(email)) {

                newEmail = email; // We set the new email address here
                // The returned user replaces the field, and that is the object updatePassword
                // passes on.
                user = UserDAO.updateUserEmail(user, email);
                success = true;
            } else {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error:The email you entered is invalid. Please try again with a valid email.");
                alert.showAndWait();
                success = false;
            }
        }
        return success;
    }

    /**
     * This function updates the new password of the user if they need a
     * password change before submitting it to the database.
     *
     * @return boolean which is either true when the operation was successful
     * and false when it doesn't.
     */
    public boolean updatePassword() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        boolean success = false;
        if (changePassword.isSelected()) {
            String oldPassword = userPassword.getText().trim();
            String newPassword = userNewPassword.getText().trim();
            String confirmPassword = userConfirmPassword.getText().trim();

            // Length is counted after trimming, so "  abc12 " counts as 5 characters and is
            // rejected. This check runs before the match check, so a short password never reaches
            // the match message.
            if (newPassword.length() < 6) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error: Your password should be 6 or above characters long");
                alert.showAndWait();
            } else if (!newPassword.equals(confirmPassword)) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error: New Password do not match");
                alert.showAndWait();
            } else if (UserDAO.updateUserPassword(user, oldPassword, newPassword)) {
                success = true;
            } else {
                // A false result from the DAO is reported as an incorrect current password.
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error:Incorrect password");
                alert.showAndWait();
            }
        }
        return success;
    }

    /**
     * This method tries to update the user's name, email address and password.
     * If all three were updated the scene is closed after a confirmation,
     * otherwise a confirmation is shown and logged for each detail that was
     * updated.
     */
    public void updateProfile() {
        try {
            // The three steps run in this order and each one saves on its own. If a later step is
            // rejected or throws, the earlier saved changes stay saved.
            boolean CheckUpdateName = updateName();
            boolean CheckUpdateEmail = updateEmail();
            boolean CheckUpdatePassword = updatePassword();

            // An unchanged field counts as false here. So this branch, the only one that closes
            // the scene, is reached only when the name and email both changed and a password
            // change succeeded in the same submit. Otherwise the scene stays open.
            if (CheckUpdateEmail && CheckUpdateName && CheckUpdatePassword) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "Your Profile has been updated successfully!");

                XLogger.createLog("Activity Log", this.getClass().getName(), user, " updated his/her profile");

                alert.showAndWait();
                AppUtil.closeScene(cancelButton);
                return;
            } else if (CheckUpdateEmail | CheckUpdateName | CheckUpdatePassword) {

                // Each saved change gets its own alert and log entry, in the order email, name,
                // password. If nothing was saved, no success alert is shown; a failed name update
                // shows no message at all.
                if (CheckUpdateEmail) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, "Your Email has been updated successfully!");
                    HashMap<String, String> emailChanges = new HashMap<>();
                    emailChanges.put("oldEmail", this.getOldEmail());
                    emailChanges.put("newEmail", this.getNewEmail());

                    XLogger.createLog("Activity Log", this.getClass().getName(), user, " updated his/her email address", emailChanges);

                    alert.showAndWait();
                }

                if (CheckUpdateName) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, "Your Name has been updated successfully!");

                    HashMap<String, String> nameChanges = new HashMap<>();
                    nameChanges.put("oldName", this.getOldName());
                    nameChanges.put("newName", this.getNewName());

                    XLogger.createLog("Activity Log", this.getClass().getName(), user, " updated his/her full name", nameChanges);

                    alert.showAndWait();
                }

                if (CheckUpdatePassword) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, "Your Password has been updated successfully!");

                    XLogger.createLog("Activity Log", this.getClass().getName(), user, " updated his/her password");

                    alert.showAndWait();
                }
            }
        } catch (SQLException | IOException | IllegalArgumentException | ClassNotFoundException ex) {
            // Any change saved before the exception stays saved, and the user sees only this
            // generic message.
            ex.printStackTrace(System.err);
            XLogger.createLog(ex, this.getClass().getName(), UserDAO.currentAppUser);

            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Error:Something went wrong. Try again.");
            alert.showAndWait();
        }
    }

    /**
     * @return the oldName
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * @param oldName the oldName to set
     */
    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    /**
     * @return the newName
     */
    public String getNewName() {
        return newName;
    }

    /**
     * @param newName the newName to set
     */
    public void setNewName(String newName) {
        this.newName = newName;
    }

    /**
     * @return the newEmail
     */
    public String getNewEmail() {
        return newEmail;
    }

    /**
     * @param newEmail the newEmail to set
     */
    public void setNewEmail(String newEmail) {
        this.newEmail = newEmail;
    }

    /**
     * @return the oldEmail
     */
    public String getOldEmail() {
        return oldEmail;
    }

    /**
     * @param oldEmail the oldEmail to set
     */
    public void setOldEmail(String oldEmail) {
        this.oldEmail = oldEmail;
    }
}
