package com.dortavo.bizblock.util;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.TextInputDialog;

/**
 * JavaFX prompt asking for a reason before a record is edited, as DeletionReasonPrompt does before
 * a deletion.
 */
public final class EditReasonPrompt {

    private EditReasonPrompt() {
    }

    /**
     * Returns the trimmed reason, or null when the dialog is cancelled or the reason is blank. A
     * blank reason also shows a warning. No upper length limit applies here.
     */
    public static String request(String recordDescription) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Edit reason required");
        dialog.setHeaderText("Enter a reason before editing " + recordDescription + ".");
        dialog.setContentText("Reason:");

        Optional<String> result = dialog.showAndWait();
        if (!result.isPresent()) {
            return null;
        }

        String reason = result.get().trim();
        if (reason.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    "An edit reason is required. The record was not changed.");
            alert.setTitle("Reason required");
            alert.showAndWait();
            return null;
        }
        return reason;
    }
}
