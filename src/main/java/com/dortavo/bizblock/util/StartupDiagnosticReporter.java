/*
 * Reports the first startup failure it is given: it turns the throwable into a text report, saves
 * that report as a local log under the user's home folder, and picks a unique ZIP path there. A
 * non-daemon background thread then shuts down Derby, zips the ".bizblock" folder with ZipUtil,
 * checks the archive and posts it to the configured endpoint with a device token header. Meanwhile
 * the calling thread shows a blocking error dialog. JavaFX dialogs are used on the FX application
 * thread and Swing dialogs elsewhere, and only the JavaFX path ends the application once the
 * result is acknowledged.
 */
package com.dortavo.bizblock.util;

import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.dbconfig.DatabaseDAO;
import com.dortavo.bizblock.dbconfig.ResourceManager;

import java.awt.Dimension;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.json.JSONObject;

/**
 * Captures startup failures, stores a local error log, uploads a diagnostic ZIP,
 * and shuts down the JavaFX application thread after acknowledgement.
 */
public final class StartupDiagnosticReporter {

    /**
     * Process-wide one-shot guard that is never reset, so across all threads only the first
     * non-null failure produces a log, a ZIP and dialogs.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();
    private static final String TOKEN_HEADER = "X-BizBlock-Device-Token";
    private static final String TOKEN_FILE = ".bizblock-diagnostic-token";

    private StartupDiagnosticReporter() {
    }

    public static void reportStartupFailure(final Throwable failure) {
        // Null is rejected before the compareAndSet, so a null call does not use up the single
        // report.
        if (failure == null || !REPORTED.compareAndSet(false, true)) {
            return;
        }

        final String report = stackTrace(failure);
        final Path localLog = writeStartupLog(report);
        // A timestamp to the second plus the first 8 hex characters of a random UUID keep two
        // reports made in the same second from sharing a file name.
        final Path archivePath = Paths.get(
                System.getProperty("user.home", "."),
                "BizBlockFX-startup-report-"
                        + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
                        + "-" + UUID.randomUUID().toString().substring(0, 8)
                        + ".zip");

        if (Platform.isFxApplicationThread()) {
            // With implicit exit off, closing the error dialog (possibly the last open window)
            // does not shut down the FX runtime before the result dialog can be shown.
            Platform.setImplicitExit(false);
            final Thread uploadThread = new Thread(() -> {
                String message;
                Alert.AlertType type;
                try {
                    final String reportId = uploadStartupArchive(archivePath);
                    message = "The startup report was uploaded successfully.\nReport ID: " + reportId;
                    type = Alert.AlertType.INFORMATION;
                } catch (final Exception xcp) {
                    message = "The report could not be uploaded. A ZIP copy was saved at:\n"
                            + archivePath + "\n\nUpload details: " + safeMessage(xcp);
                    type = Alert.AlertType.WARNING;
                }
                // The branch results are copied into finals because the runLater lambda can only
                // capture effectively final locals.
                final String resultMessage = message;
                final Alert.AlertType resultType = type;
                // Dialogs must be built on the FX thread, and Platform.exit runs only after the
                // user dismisses the result.
                Platform.runLater(() -> {
                    final Alert resultDialog = new Alert(resultType, resultMessage, ButtonType.OK);
                    resultDialog.setTitle("BizBlock startup report");
                    resultDialog.setHeaderText("Startup diagnostics");
                    resultDialog.showAndWait();
                    Platform.exit();
                });
            }, "BizBlock-startup-diagnostic-upload");
            // Non-daemon, so the JVM keeps running until the upload attempt and its result message
            // finish.
            uploadThread.setDaemon(false);
            uploadThread.start();
            // The upload thread is started first, so zipping and uploading proceed while this
            // blocking dialog waits for the user.
            showJavaFxError(failure, report, localLog);
        } else {
            final Thread uploadThread = new Thread(() -> {
                try {
                    final String reportId = uploadStartupArchive(archivePath);
                    showSwingMessage("The startup report was uploaded successfully.\nReport ID: "
                            + reportId, "BizBlock startup report");
                } catch (final Exception xcp) {
                    showSwingMessage("The report could not be uploaded. A ZIP copy was saved at:\n"
                            + archivePath + "\n\nUpload details: " + safeMessage(xcp),
                            "BizBlock startup report");
                }
            }, "BizBlock-startup-diagnostic-upload");
            uploadThread.setDaemon(false);
            uploadThread.start();
            showSwingError(failure, report, localLog);
        }
    }

    /**
     * Must run on the FX application thread; the full report sits in a collapsed expandable area
     * below a short summary.
     */
    private static void showJavaFxError(final Throwable failure, final String report, final Path log) {
        final Alert alert = new Alert(Alert.AlertType.ERROR, null, ButtonType.OK);
        alert.setTitle("BizBlock startup error");
        alert.setHeaderText("BizBlock could not start");
        alert.setContentText("Startup failed: " + safeMessage(failure)
                + "\n\nBizBlock is preparing and attempting to upload a diagnostic ZIP."
                + "\nLocal error log: " + log);
        alert.getDialogPane().setExpandableContent(createDetailsArea(report));
        alert.getDialogPane().setExpanded(false);
        // Keeps the dialog pane from shrinking below its preferred height, so the multi-line
        // content text stays fully visible.
        alert.getDialogPane().setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        alert.showAndWait();
    }

    private static void showSwingError(final Throwable failure, final String report, final Path log) {
        final JTextArea text = new JTextArea(report, 20, 80);
        text.setEditable(false);
        final JScrollPane spane = new JScrollPane(text);
        spane.setPreferredSize(new Dimension(720, 360));
        // JOptionPane shows each array element in turn, a string as text and a component as
        // itself, so the summary appears above the scrollable report.
        final Object[] content = {
            "BizBlock could not start: " + safeMessage(failure)
                    + "\nA diagnostic ZIP upload will be attempted. Local error log: " + log,
            spane
        };
        JOptionPane.showMessageDialog(null, content, "BizBlock startup error",
                JOptionPane.ERROR_MESSAGE);
    }

    private static void showSwingMessage(final String message, final String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    private static TextArea createDetailsArea(final String report) {
        final TextArea textArea = new TextArea(report);
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        // Letting the area grow both ways makes it fill the expanded section as the dialog is
        // resized.
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        return textArea;
    }

    /**
     * Writes to ~/.bizblock/log/error_logs/startup-<timestamp>.log. If any step fails, it writes
     * to ~/BizBlockFX-startup-error.log instead and returns that path even if that write also
     * failed, so the returned path does not prove that the file exists.
     */
    private static Path writeStartupLog(final String report) {
        final Path userHome = Paths.get(System.getProperty("user.home", "."));
        final Path appDirectory = userHome.resolve(".bizblock");
        final Path logDirectory = appDirectory.resolve("log").resolve("error_logs");
        try {
            Files.createDirectories(logDirectory);
            final Path logPath = logDirectory.resolve("startup-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log");
            Files.write(logPath, report.getBytes(StandardCharsets.UTF_8));
            return logPath;
        } catch (final Exception ignored) {
            final Path fallback = userHome.resolve("BizBlockFX-startup-error.log");
            try {
                Files.write(fallback, report.getBytes(StandardCharsets.UTF_8));
            } catch (final Exception ignoredAgain) {
                // If the fallback log cannot be written either, the failure is ignored.
            }
            return fallback;
        }
    }

    /**
     * Every failure is thrown as an exception whose message the caller shows to the user. The ZIP
     * is deleted only on full success, so after any later failure the copy stays at archivePath.
     */
    private static String uploadStartupArchive(final Path archivePath) throws Exception {
        final Path appDirectory = Paths.get(System.getProperty("user.home", "."), ".bizblock");
        if (!Files.isDirectory(appDirectory)) {
            throw new IllegalStateException("The local .bizblock folder was not found.");
        }

        try {
            // Derby is shut down before zipping so its files are closed while they are read. Any
            // Throwable is swallowed so the report still goes ahead.
            DatabaseDAO.shutDownDerby();
        } catch (final Throwable ignored) {
            // A failed database shutdown must not prevent the startup report.
        }

        final ZipUtil zipUtil = new ZipUtil(appDirectory.toString(), archivePath.toString());
        zipUtil.zipIt();

        // A file shorter than the 4-byte ZIP signature cannot be an archive.
        if (!Files.isRegularFile(archivePath) || Files.size(archivePath) < 4L) {
            throw new IllegalStateException("BizBlock could not create the diagnostic ZIP.");
        }
        // Opening with ZipFile also checks that the archive parses, and requiring at least one
        // entry rejects an empty folder zip.
        try (ZipFile zipFile = new ZipFile(archivePath.toFile())) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            if (!entries.hasMoreElements()) {
                throw new IllegalStateException("The diagnostic ZIP contains no files.");
            }
        }

        final Properties properties = loadProperties();
        final String endpoint = properties.getProperty("startup_diagnostics_upload.url");
        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new IllegalStateException("The startup diagnostics service is not configured.");
        }

        final DortavoURL dortavoURL = new DortavoURL(endpoint.trim());
        dortavoURL.setTimeouts(10_000, 120_000);
        // On first use no token file exists, so the header is sent with an empty value.
        dortavoURL.addProperty(TOKEN_HEADER, readToken());
        dortavoURL.addFile(archivePath.toFile());
        final String responseText;
        final int statusCode;
        try {
            dortavoURL.setUploadRequest();
            responseText = dortavoURL.getResponse();
            statusCode = dortavoURL.getStatusCode();
        } finally {
            dortavoURL.disconnect();
        }

        // A body that is not JSON throws here, and the caller reports it as an upload failure.
        final JSONObject response = new JSONObject(responseText);
        // Success needs both a 2xx status and "success": true. The server's "message" becomes the
        // error text, with a generic text when it is absent.
        if (statusCode < 200 || statusCode >= 300 || !response.optBoolean("success", false)) {
            throw new IllegalStateException(response.optString("message", "The server rejected the diagnostic ZIP."));
        }

        // A server-issued token is stored and sent in the header on the next report.
        final String deviceToken = response.optString("deviceToken", "");
        if (!deviceToken.isEmpty()) {
            persistToken(deviceToken);
        }
        Files.deleteIfExists(archivePath);
        return response.optString("reportId", "unknown");
    }

    /**
     * Prefers the properties the running application has already loaded. Otherwise it loads
     * Configuration.properties, resolved relative to ResourceManager's package, which also works
     * when startup failed before those properties were set.
     */
    private static Properties loadProperties() throws Exception {
        if (MainClass.resourceManager != null
                && MainClass.resourceManager.getDBProperties() != null) {
            return MainClass.resourceManager.getDBProperties();
        }
        final Properties properties = new Properties();
        try (InputStream inputStream = ResourceManager.class
                .getResourceAsStream("Configuration.properties")) {
            if (inputStream == null) {
                throw new IllegalStateException("The BizBlock configuration file is missing.");
            }
            properties.load(inputStream);
        }
        return properties;
    }

    /**
     * A missing or unreadable file yields an empty token rather than an error, so the upload is
     * still attempted.
     */
    private static String readToken() {
        final Path path = Paths.get(System.getProperty("user.home", "."), TOKEN_FILE);
        try {
            return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim() : "";
        } catch (final Exception ignored) {
            return "";
        }
    }

    private static void persistToken(final String token) throws Exception {
        final Path path = Paths.get(System.getProperty("user.home", "."), TOKEN_FILE);
        // A random temp name in the same folder avoids clashing with another writer and keeps the
        // move on one file system.
        final Path temp = path.resolveSibling(TOKEN_FILE + "." + UUID.randomUUID() + ".tmp");
        Files.write(temp, token.getBytes(StandardCharsets.UTF_8));
        try {
            // The move replaces the token file in one step, so a reader never sees a partly
            // written token. Where atomic moves are unsupported, a plain replacing move is used.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String stackTrace(final Throwable failure) {
        final StringWriter buffer = new StringWriter();
        // Closing the PrintWriter flushes it before the buffer is read. The header lines give
        // time, Java version and OS before the trace.
        try (PrintWriter writer = new PrintWriter(buffer)) {
            writer.println("BizBlock Legacy startup failure");
            writer.println("Time: " + new Date());
            writer.println("Java: " + System.getProperty("java.version", "unknown"));
            writer.println("OS: " + System.getProperty("os.name", "unknown") + " "
                    + System.getProperty("os.version", ""));
            failure.printStackTrace(writer);
        }
        return buffer.toString();
    }

    /**
     * Falls back to the class name when the message is null or blank; for example, a
     * NullPointerException with no message yields "java.lang.NullPointerException".
     */
    private static String safeMessage(final Throwable failure) {
        final String message = failure.getMessage();
        return message == null || message.trim().isEmpty()
                ? failure.getClass().getName()
                : message;
    }
}
