package com.dortavo.bizblock.util;

/**
 * JavaFX prompt asking for a reason before a record is edited, as DeletionReasonPrompt does before
 * a deletion.
 */
public final class EditReasonPrompt {

    /**
     * Holds only a static prompt, so it is never instantiated.
     */
    private EditReasonPrompt() {
    }

    /**
     * Returns the trimmed reason, or null when the dialog is cancelled or the reason is blank. A
     * blank reason also shows a warning. No upper length limit applies here.
     */
    public static String request(String recordDescription) {
        // Goes through DeletionReasonPrompt's shared dialog, so its trimming and blank check apply
        // to edits too.
        return DeletionReasonPrompt.request("Edit reason required", "Enter a reason before editing " + recordDescription + ".",
                "An edit reason is required. The record was not changed.");
    }
}
