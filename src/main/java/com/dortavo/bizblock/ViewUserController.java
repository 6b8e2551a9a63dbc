/*
 * Shows user account details in read-only labels, choosing the view from the logged-in user held
 * in UserDAO.currentAppUser. Business Owner and Prime Admin users page through the users loaded
 * for their business with the back and next buttons, which are enabled or disabled to match the
 * position in that list. Any other user sees only their own record, with both buttons disabled.
 * Cancel closes the scene.
 */
package com.dortavo.bizblock;

import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class ViewUserController implements Initializable {

    @FXML
    private Label name;

    @FXML
    private Label username;

    @FXML
    private Label userEmail;

    @FXML
    private Label userRole;

    @FXML
    private Button backButton;

    @FXML
    private Button nextButton;

    @FXML
    private Button cancelButton;

    @FXML
    private AnchorPane viewUserPane;

    private List<User> users;
    private int currentIndex;
    private User currentUser;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The logged-in user must be set before this view loads, because its type is read a few
        // lines below.
        currentUser = UserDAO.currentAppUser;
        cancelButton.setOnAction(event -> {
            AppUtil.closeScene(cancelButton);
        });
        String userType = currentUser.getUserType();
        // Role names are compared exactly, so any other text or case falls into the single-user
        // view.
        if (userType.equals("Business Owner") || userType.equals("Prime Admin")) {
            adminViewUser();
        } else {
            cashierViewUser();
        }
    }

    public void cashierViewUser() {
        name.setText(currentUser.getName());
        username.setText(currentUser.getUserName());
        userEmail.setText(currentUser.getEmail());
        userRole.setText(currentUser.getUserType());
        backButton.setDisable(true);
        nextButton.setDisable(true);
    }

    public void adminViewUser() {
        try {
            users = UserDAO.getUsers(currentUser.getBusiness().getId());
            User firstUser = users.get(0);
            currentIndex = 0;
            // Index 0 has nothing before it, so back starts disabled; next stays enabled unless
            // the list holds exactly one user.
            updateUserWithCurrentIndex(currentIndex);
            backButton.setDisable(true);
            if (users.size() == 1) {
                nextButton.setDisable(true);
            }
        } catch (SQLException | ClassNotFoundException | IOException | IllegalArgumentException exp) {
            // On a load failure the error is logged and both buttons are disabled, so nothing can
            // be paged.
            XLogger.createLog(exp, ViewUserController.class.getName(), currentUser);
            backButton.setDisable(true);
            nextButton.setDisable(true);
        }
    }

    public void nextButtonAction(ActionEvent next) {
        int totalUsers = users.size();
        // Example with three users at index 1: the index becomes 2, which equals 3 - 1, so next is
        // disabled and back is enabled again.
        if (currentIndex + 1 < totalUsers) {
            currentIndex++;
            updateUserWithCurrentIndex(currentIndex);
            if (currentIndex == totalUsers - 1) {
                nextButton.setDisable(true);
            }
            if (backButton.isDisabled()) {
                backButton.setDisable(false);
            }
        }
    }

    public void backButtonAction(ActionEvent back) {
        if (currentIndex > 0) {
            currentIndex--;
            updateUserWithCurrentIndex(currentIndex);
            // Reaching index 0 disables back, and any step back from a later index re-enables
            // next.
            if (currentIndex == 0) {
                backButton.setDisable(true);
            }
            if (nextButton.isDisabled()) {
                nextButton.setDisable(false);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name; both callers pass the field's current
     * value.
     */
    private void updateUserWithCurrentIndex(int currentIndex) {
        name.setText(users.get(currentIndex).getName());
        username.setText(users.get(currentIndex).getUserName());
        userEmail.setText(users.get(currentIndex).getEmail());
        userRole.setText(users.get(currentIndex).getUserType());
    }

}
