/*
 * Asks in a text dialog for a reason before a record is removed and returns it trimmed, or null
 * when the user cancels or enters nothing usable. A blank answer also shows a warning saying the
 * record was left unchanged. The void prompt follows the same flow with its own texts and also
 * rejects reasons over 1000 characters. Callers must treat null as a signal not to go on.
 */
package com.dortavo.bizblock.util;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;

/**
 * Small JavaFX prompts asking for a reason before a record is deleted or voided.
 */
public final class DeletionReasonPrompt {

    private DeletionReasonPrompt() {
    }

    /**
     * The caller's description is placed inside the header, so "invoice 12" gives "Enter a reason
     * before deleting invoice 12.".
     */
    public static String request(String recordDescription) {
        return request("Deletion reason required", "Enter a reason before deleting " + recordDescription + ".",
                "A deletion reason is required. The record was not deleted.");
    }

    /** The prompt of request, with its texts given; EditReasonPrompt asks through it too. */
    static String request(String title, String header, String blankWarning) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText("Reason:");

        Optional<String> result = dialog.showAndWait();
        // Cancelling or closing the dialog gives an empty Optional and returns null without a
        // warning.
        if (!result.isPresent()) {
            return null;
        }

        String reason = result.get().trim();
        if (reason.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, blankWarning);
            alert.setTitle("Reason required");
            alert.showAndWait();
            return null;
        }
        return reason;
    }

    public static String requestVoid(String recordDescription) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Void reason required");
        dialog.setHeaderText("Enter a reason before voiding " + recordDescription + ".");
        dialog.setContentText("Reason:");

        Optional<String> result = dialog.showAndWait();
        if (!result.isPresent()) {
            return null;
        }

        String reason = result.get().trim();
        // The length is counted after trimming, so a 1000-character reason with spaces around it
        // still passes.
        if (reason.isEmpty() || reason.length() > 1000) {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    "A void reason of 1 to 1000 characters is required. The record was not voided.");
            alert.setTitle("Reason required");
            alert.showAndWait();
            return null;
        }
        return reason;
    }
}
