package com.dortavo.bizblock.util;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.users.UserDAO;

import java.awt.Toolkit;
import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

/**
 * Uploads the database zip to a server address from the DB properties and reports byte progress
 * through the task's progress while the request runs.
 */
public class UploadDatabaseTask extends Task<Void> {

    private volatile double progress;

    private double percentChunk;

    private String zipFileURL;
    private long filesizeInBytes;
    private volatile boolean fileIsUploading;
    private DortavoURL dortavoURL;

    private Label dbProgressLabel;

    /**
     * Is run in a separate thread - thus ensures the actual work is computed in a new thread other than the the javafx thread.
     */
    @Override
    protected Void call() throws Exception {

        postFile();

        return null;
    }

    /**
     * Constructor to set the URL of the ZIP file to be uploaded.
     * @param zipFileURL Zip file of the database.
     */
    public UploadDatabaseTask(String zipFileURL, Label dbProgressLabel) {
        this.zipFileURL = zipFileURL;
        this.dbProgressLabel = dbProgressLabel;
    }

    /**
     * Upload the zip file to the server.
     */
    public void postFile() throws Exception {
        System.out.println("About to send file...");
        File file = new File(zipFileURL);

        Properties prop = MainClass.resourceManager.getDBProperties();
        String address = prop.getProperty("upload_database_zip.url");

        uploadFile(address, file);
    }

    /**
     * Upload a file to a URL(client), whose URL is the the address argument passed in.
     * @param address URL address to send the file to.
     * @param zipFile File being sent to the server.
     */
    public void uploadFile(String address, File zipFile) throws Exception {

        filesizeInBytes = zipFile.length();
        // Share of 100 percent that each byte represents; for example, a 200-byte file gives 0.5.
        percentChunk = 100.0 / filesizeInBytes;

        // Get user credentials...
        String staffId = UserDAO.currentAppUser.getUserName();
        String hashedPassword = UserDAO.getUserHashedPassword(staffId);

        Date dateUploaded = new Date();
        // The quoted '.zip' is literal text, so the upload name is the timestamp to the second
        // followed by ".zip".
        String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss'.zip'").format(dateUploaded);

        // Add properties required to authenticate user.
        dortavoURL = new DortavoURL(address);
        dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
        dortavoURL.addProperty("hash", hashedPassword);
        dortavoURL.addProperty("filename", fileName);
        dortavoURL.addProperty("businessName", BusinessDAO.getClientAppBusiness().getName());
        dortavoURL.addProperty("dateString", dateUploaded.toString());
        dortavoURL.addFile(zipFile);

        // init xstream.
        XStream xStream = new XStream();
        // Default security rejects every type not allowed here. Only the response wrapper and any
        // Throwable subtype can be read back, which the error branch below relies on.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(new Class[]{HTTPXMLResponse.class});
        xStream.allowTypeHierarchy(Throwable.class);

        try {

            fileIsUploading = true;
            // The flag must be true before the thread starts, because its loop exits at once if
            // the flag is false.
            runProgressThread();

            dortavoURL.setUploadRequest();

            System.out.println("Final URL: " + dortavoURL.getResultingAddress());
            String response = dortavoURL.getResponse();
            // Clearing the flag here stops progress polling before the response is parsed.
            fileIsUploading = false;

            System.out.println("Response from server: " + response);

            HTTPXMLResponse xmlResponse = (HTTPXMLResponse) xStream.fromXML(response);
            String messageType = xmlResponse.getMessageType();

            // A message type that is neither error nor success is neither raised nor shown, and
            // the method returns normally.
            if (messageType.equals("error_message")) {

                // The server sends the failure as XML for an exception object, which is rebuilt
                // and thrown to the task.
                Exception xcp = (Exception) xStream.fromXML(xmlResponse.getXmlObject());
                throw xcp;

            } else if (xmlResponse.getMessageType().equals("success_message")) {
                System.out.println("File has uploaded successfully!");

                Toolkit.getDefaultToolkit().beep();

                // This runs on the task's worker thread, so the alert is built and shown on the
                // JavaFX thread.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, "The database Zip File was uploaded successfully!\n" + xmlResponse.getMessage(), ButtonType.OK);
                    alert.showAndWait();
                });
            }

        } catch (UnknownHostException xcp) {
            // The new exception replaces the original and uses its message, which holds the
            // unresolved host.
            throw new UnknownHostException("Unable to connect to " + xcp.getMessage() + ". Please check your internet connection and try again.");

        } finally {
            // Stop the progress thread even when the upload fails.
            fileIsUploading = false;
        }

    }
    /**
     * The sole purpose of this method is to run a progress thread that will constantly check the progress of the file being uploaded.
     */
    private void runProgressThread() {

        Thread t = new Thread() {

            @Override
            public void run() {
                System.out.println("Running Progress Thread...");
                // The flag is volatile, so clearing it on the upload thread ends this loop within
                // one 100 ms pause.
                while (fileIsUploading) {

                    try {

                        System.out.println("Sleep for a second...");
                        // After each pause the bytes sent become a percentage; for example, 512 of
                        // 2048 bytes gives 25.0.
                        sleep(100);

                        // Calculate the new progress here.
                        progress = (dortavoURL.getCurrentBytesRead() * 100.0) / filesizeInBytes;

                        System.out.println("Progress: " + progress + "%");

                        // Update the actual progress bar here.
                        updateProgress(progress, 100);

                    } catch (InterruptedException t) {
                    }

                }

            }
        };

        t.start();

    }

}
