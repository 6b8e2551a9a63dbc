/*
 * Asks a remote invoice approval service, whose address is read from invoice_approval.url in the
 * database properties, whether an invoice action needs approval. If it does, the code files a
 * request and polls its status on a background daemon thread. Each call is a POST carrying the
 * current user's name and stored password hash as properties and the operation's fields as
 * parameters. The completion callback receives NOT_REQUIRED, APPROVED, REJECTED, TIMEOUT or an
 * "ERROR: " message, and it is called on the worker thread, not the JavaFX thread.
 */
package com.dortavo.bizblock.sales;

import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.DortavoURL;

import java.util.Properties;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class InvoiceApprovalClient {
    private static final long POLL_INTERVAL_MILLIS = 3000;
    /**
     * Thirty minutes; with 3-second polls that allows about 600 status checks before TIMEOUT.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 30 * 60 * 1000;

    private InvoiceApprovalClient() {
    }

    /**
     * True only for a logged-in user whose type is exactly "Cashier".
     */
    public static boolean isCurrentUserCashier() {
        User user = UserDAO.currentAppUser;
        return user != null && "Cashier".equals(user.getUserType());
    }

    public static void requestAndWait(String invoiceNumber, String action, String details, Consumer<String> completion) {
        Thread worker = new Thread(() -> {
            String result;
            try {
                JSONObject requirement = send("required", null, null, null, null);
                // Unless the service reports required as true, no request is created; a missing
                // field counts as not required.
                if (!requirement.optBoolean("required", false)) {
                    completion.accept("NOT_REQUIRED");
                    return;
                }
                JSONObject created = send("create", invoiceNumber, action, details, null);
                long requestId = created.getLong("requestId");
                long deadline = System.currentTimeMillis() + REQUEST_TIMEOUT_MILLIS;
                while (System.currentTimeMillis() < deadline) {
                    // Sleeps before each check, so the first status is read 3 seconds after the
                    // request is created. Any status other than APPROVED or REJECTED keeps
                    // polling.
                    Thread.sleep(POLL_INTERVAL_MILLIS);
                    JSONObject status = send("status", null, null, null, requestId);
                    String requestStatus = status.getString("status");
                    if ("APPROVED".equals(requestStatus) || "REJECTED".equals(requestStatus)) {
                        completion.accept(requestStatus);
                        return;
                    }
                }
                result = "TIMEOUT";
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that was cleared when the exception was thrown.
                Thread.currentThread().interrupt();
                result = "ERROR: Approval checking was interrupted.";
            } catch (Exception exception) {
                String message = exception.getMessage();
                // An exception without a message falls back to its class name, for example "ERROR:
                // NullPointerException".
                result = "ERROR: " + (message != null ? message : exception.getClass().getSimpleName());
            }
            completion.accept(result);
        }, "bizblock-invoice-approval");
        // A daemon thread, so a pending poll does not keep the JVM running after the application
        // exits.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns the parsed JSON only when it has success set to true; otherwise it throws with the
     * service's message or a default message.
     */
    private static JSONObject send(String operation, String invoiceNumber, String action, String details, Long requestId) throws Exception {
        Properties properties = MainClass.resourceManager.getDBProperties();
        String url = properties.getProperty("invoice_approval.url");
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("Invoice approval service URL is not configured.");
        }
        User user = UserDAO.currentAppUser;
        // Needs a logged-in user; inside requestAndWait, a missing user ends as an ERROR result.
        String staffId = user.getUserName();
        String passwordHash = UserDAO.getUserHashedPassword(staffId);
        DortavoURL connection = new DortavoURL(url);
        try {
            connection.addProperty("userName", staffId);
            connection.addProperty("hash", passwordHash);
            connection.addParameter("operation", operation);
            // Only fields that are not null are sent, so each operation carries just its own
            // parameters.
            if (invoiceNumber != null) {
                connection.addParameter("invoiceNumber", invoiceNumber);
            }
            if (action != null) {
                connection.addParameter("action", action);
            }
            if (details != null) {
                connection.addParameter("details", details);
            }
            if (requestId != null) {
                connection.addParameter("requestId", String.valueOf(requestId));
            }
            connection.executeRequest("POST");
            String response = connection.getResponse();
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success", false)) {
                throw new IllegalStateException(json.optString("message", "Approval request failed."));
            }
            return json;
        } finally {
            // Runs whether the request, the JSON parse or the success check fails.
            connection.disconnect();
        }
    }
}
