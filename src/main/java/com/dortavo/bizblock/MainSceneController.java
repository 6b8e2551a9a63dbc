/*
 * Drives the main window. initialize shows the build date and the business name, wires the four
 * toolbar buttons, loads each record pane's FXML into its tab and hands shared controllers between
 * panes, then listens for tab changes. A tab change refreshes that tab's pane one second later on
 * the FX thread. The upload button zips the database in one task and, only when zipping succeeds,
 * uploads the zip in a second task while a modal window shows the zip progress. The update button
 * downloads the installer on a background thread, opens it, and shows the downloaded size in the
 * progress label.
 */
package com.dortavo.bizblock;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.cash.CashRecordsPaneController;
import com.dortavo.bizblock.customers.CustomerRecordsPaneController;
import com.dortavo.bizblock.inventory.InventoryPaneController;
import com.dortavo.bizblock.invoice.InvoiceRecordsPaneController;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.SalesRecordsPaneController;
import com.dortavo.bizblock.synchronization.SynchronizationPaneController;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.FileDownloader;
import com.dortavo.bizblock.util.UploadDatabaseTask;
import com.dortavo.bizblock.util.ZipDatabaseTask;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MainSceneController implements Initializable {

    @FXML
    private TabPane mainTabPane;
    @FXML
    private Label companyNameLabel;
    @FXML
    private Label versionLabel;
    @FXML
    private Tab inventoryTab;
    @FXML
    private Tab salesRecordsTab;
    @FXML
    private Tab cashRecordsTab;
    @FXML
    private Tab invoiceRecordsTab;
    @FXML
    private Tab customersTab;
    @FXML
    private Tab synchronizationTab;
    @FXML
    private Button editProfileButton;
    @FXML
    private Button viewUsersButton;
    @FXML
    private Button uploadDatabaseBtn;
    @FXML
    private Button updateBizBlockBtn;
    @FXML
    private ProgressBar dbUploadProgressBar;
    @FXML
    private Label dbProgressLabel;

    private InventoryPaneController inventoryPaneController;
    private SalesRecordsPaneController salesRecordsPaneController;
    private CashRecordsPaneController cashRecordsPaneController;
    private InvoiceRecordsPaneController invoiceRecordsPaneController;
    private CustomerRecordsPaneController customerRecordsPaneController;
    private SynchronizationPaneController synchronizationPaneController;

    private Stage uploadDatabase;
    private ProgressBar progressBar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // An IOException from any pane load skips the panes after it and the tab listener; it is
        // printed and logged, not rethrown, so the window still opens with the buttons already
        // wired.
        try {
            /* Adding an actions to all the buttons in the MainPane before loading
            it's scene
             */
            versionLabel.setText("BizBlock Legacy - Version " + getBuildVersionDate());

            viewUsersButton.setOnAction((view) -> {
                AppUtil.loadScene(600, 400, "View User", this.getClass().getResource("ViewUser.fxml"));
            });

            editProfileButton.setOnAction((editUser) -> {
                AppUtil.loadScene(500, 550, "Edit User", this.getClass().getResource("EditUser.fxml"));
            });

            uploadDatabaseBtn.setOnAction((ud) -> {
                this.zipAndSendDatabaseDirectory();
            });

            updateBizBlockBtn.setOnAction((updateBizBlock) -> {
                this.downloadEXE();
            });

            Business business = BusinessDAO.getClientAppBusiness();
            companyNameLabel.setText(business.getName());

            /* Loading all the panes into their respective tabs in the MainScene */
            /* Loading the InventoryPane */
            FXMLLoader inventoryLoader = new FXMLLoader(getClass()
                    .getResource("inventory/InventoryPane.fxml"));
            Parent inventoryNode = inventoryLoader.load();
            AnchorPane inventoryPane = new AnchorPane(inventoryNode);
            inventoryTab.setContent(inventoryPane);

            // The inventory pane is loaded first because its controller is handed to the sales and
            // synchronization controllers below and refreshed by tabChanged.
            inventoryPaneController = inventoryLoader.getController();

            /* Loading the SalesRecordsPane */
            FXMLLoader salesLoader = new FXMLLoader(this.getClass()
                    .getResource("sales/SalesRecordsPane.fxml"));
            Parent salesRecordsNode = salesLoader.load();
            AnchorPane salesRecordsPane = new AnchorPane(salesRecordsNode);
            salesRecordsTab.setContent(salesRecordsPane);

            salesRecordsPaneController = salesLoader.getController();
            // The sales controller receives the inventory controller here, so the inventory pane
            // must already be loaded.
            salesRecordsPaneController.setInventoryPaneController(inventoryPaneController);

            /* Loading the CashRecords Pane */
            FXMLLoader cashLoader = new FXMLLoader(this.getClass()
                    .getResource("cash/CashRecordsPane.fxml"));
            Parent cashRecordsNode = cashLoader.load();
            AnchorPane cashAnchorPane = new AnchorPane(cashRecordsNode);
            cashRecordsTab.setContent(cashAnchorPane);

            cashRecordsPaneController = cashLoader.getController();

            /* Loading the Invoice Records Pane */
            FXMLLoader invoiceLoader = new FXMLLoader(this.getClass()
                    .getResource("invoice/InvoiceRecordsPane.fxml"));
            Parent invoiceRecordsNode = invoiceLoader.load();
            AnchorPane invoiceAnchorPane = new AnchorPane(invoiceRecordsNode);
            invoiceRecordsTab.setContent(invoiceAnchorPane);

            invoiceRecordsPaneController
                    = invoiceLoader.getController();
            // The invoice controller needs the sales controller, so the sales pane must be loaded
            // before this one.
            invoiceRecordsPaneController.setSalesRecordsPaneController(salesRecordsPaneController);

            /* Loading the Customers Records Pane */
            FXMLLoader customersLoader = new FXMLLoader(this.getClass()
                    .getResource("customers/CustomerRecordsPane.fxml"));
            Parent customersNode = customersLoader.load();
            AnchorPane customersAnchorPane = new AnchorPane(customersNode);
            customersTab.setContent(customersAnchorPane);

            customerRecordsPaneController = customersLoader
                    .getController();

            /* Loading the Synchronization Records Pane */
            FXMLLoader syncLoader = new FXMLLoader(this.getClass()
                    .getResource("synchronization/SynchronizationPane.fxml"));
            Parent syncNode = syncLoader.load();
            AnchorPane syncAnchorPane = new AnchorPane(syncNode);
            synchronizationTab.setContent(syncAnchorPane);

            synchronizationPaneController = syncLoader
                    .getController();
            synchronizationPaneController.setInventoryPaneController(inventoryPaneController);

            // The listener is registered only after every controller field has been set, so a tab
            // change cannot reach an unset controller.
            mainTabPane.getSelectionModel().selectedItemProperty()
                    .addListener((observable, oldTab, newTab) -> {
                        this.tabChanged(newTab);
                    });

        } catch (IOException xcp) {
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, this.getClass().getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Reads version.timestamp from the classpath resource build-version.properties, parses it as
     * an ISO-8601 instant and formats it as year.month.day in UTC, so the shown date does not
     * depend on the local zone. A missing resource or property, or an IOException while reading,
     * gives "development".
     */
    private String getBuildVersionDate() {
        Properties buildProperties = new Properties();
        try (InputStream input = getClass().getResourceAsStream("/build-version.properties")) {
            if (input != null) {
                buildProperties.load(input);
                String buildTimestamp = buildProperties.getProperty("version.timestamp");
                if (buildTimestamp != null) {
                    return DateTimeFormatter.ofPattern("yyyy.MM.dd")
                            .withZone(ZoneOffset.UTC)
                            .format(Instant.parse(buildTimestamp));
                }
            }
        } catch (IOException ex) {
            // Fall through to the development fallback below.
        }
        return "development";
    }

    /**
     * Each tab change starts a new thread that waits one second and then posts the refresh to the
     * FX thread. The tab's id picks the pane; ids with no case fall to default and refresh
     * nothing.
     */
    private void tabChanged(Tab currentTab) {
        String tabId = currentTab.getId();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The wait runs off the FX thread, so the UI is not blocked. An interrupt
                    // jumps to the catch below and no refresh is posted.
                    Thread.sleep(1000);
                    // The panes' tables may only be changed on the FX thread.
                    Platform.runLater(() -> {
                    switch (tabId) {
                        case "inventoryTab": {
                            inventoryPaneController.refreshIfSearchIsEmpty();
                            break;
                        }
                        case "salesRecordsTab": {
                            salesRecordsPaneController.refreshIfSearchIsEmpty();
                            break;
                        }
                        case "cashRecordsTab": {
                            cashRecordsPaneController.refreshIfSearchIsEmpty();
                            break;
                        }
                        case "invoiceRecordsTab": {
                            invoiceRecordsPaneController.refreshIfSearchIsEmpty();
                            break;
                        }
                        case "customersTab": {
                            customerRecordsPaneController.refreshIfSearchIsEmpty();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    });
                } catch (InterruptedException ignore) {
                    /* Ignoring the InterruptedException */
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a modal window whose bar is bound to the zip task's progress, starts the zip on its
     * own thread, and chains the upload to the zip's success. The call then blocks in showAndWait
     * until the window closes, while both tasks keep running on their own threads.
     */
    public void zipAndSendDatabaseDirectory() {

        uploadDatabase = new Stage();
        uploadDatabase.setMinWidth(500);
        uploadDatabase.setResizable(false);
        AppUtil.setStageIcon(uploadDatabase);

        progressBar = new ProgressBar(0);
        progressBar.setMinWidth(300.0);

        uploadDatabase.setTitle("Uploading Database...");
        uploadDatabase.initModality(Modality.APPLICATION_MODAL);

        progressBar.setPadding(new Insets(5, 0, 5, 0));
        progressBar.setProgress(0);

        ZipDatabaseTask zipDatabaseTask = new ZipDatabaseTask(UserDAO.currentAppUser, this);

        progressBar.progressProperty().unbind();
        progressBar.progressProperty().bind(zipDatabaseTask.progressProperty());

        // The zip path is the user's home directory, or the working directory when user.home is
        // unset, joined with the app_sys.dir property plus ".zip"; for example, a home of /home/a
        // and app_sys.dir "data" give /home/a/data.zip.
        String zipFileURL = System.getProperty("user.home", ".") + File.separator + MainClass.resourceManager.getDBProperties().getProperty("app_sys.dir") + ".zip";
        UploadDatabaseTask uploadDatabaseTask = new UploadDatabaseTask(zipFileURL, dbProgressLabel);

        // A controller made outside the main window, as for an error report, has no progress bar.
        if (dbUploadProgressBar != null) {
            dbUploadProgressBar.progressProperty().unbind();
            dbUploadProgressBar.setProgress(0);
            // This bar in the main window tracks the upload, not the zip; the zip's progress is on
            // the modal window's bar.
            dbUploadProgressBar.progressProperty().bind(uploadDatabaseTask.progressProperty());
        }

        Label zipDBLabel = new Label();
        zipDBLabel.setText("Uploading Database, Please wait...");
        zipDBLabel.setStyle("-fx-font-size: 15");
        zipDBLabel.setPadding(new Insets(5, 0, 8, 0));

        Button closeButton = new Button("Cancel");
        closeButton.setOnAction((e) -> {
            // Cancelled without interrupting the task's thread, which may be shutting Derby down
            zipDatabaseTask.cancel(false);
            uploadDatabase.close();
        });

        VBox layout = new VBox(10);
        layout.setPadding(new Insets(5, 5, 10, 5));
        layout.getChildren().addAll(zipDBLabel, progressBar, closeButton);
        layout.setAlignment(Pos.CENTER);

        Scene scene = new Scene(layout);
        uploadDatabase.setScene(scene);

        Thread taskThread1 = new Thread(zipDatabaseTask);
        taskThread1.start();

        // The upload starts once the database has been zipped; not after a cancel or a failure
        Thread taskThread2 = new Thread(uploadDatabaseTask);
        // Attaching this handler after the thread starts is still in time, because a task's
        // success is delivered on the FX thread, which is busy running this method until
        // showAndWait.
        zipDatabaseTask.setOnSucceeded((e) -> {
            taskThread2.start();
            System.out.println("taskThread2 has started");
        });
        // Blocks this handler until the window is closed, while nested event processing keeps the
        // UI and the task callbacks running.
        uploadDatabase.showAndWait();

    }

    /**
     * Posts the close to the FX thread so it can be called from a task's thread. It must follow
     * zipAndSendDatabaseDirectory, which creates the stage, and runs once per window because it
     * clears the field afterwards.
     */
    public void closeErrorReportDialog() {
        Platform.runLater(() -> {
            uploadDatabase.close();
            uploadDatabase = null;
        });
    }

    /**
     * Starts two threads. One downloads the file at app_download.url into the user's home
     * directory and then opens it. The other posts the downloaded size as the label's text while
     * the downloader reports that it is still downloading.
     */
    private void downloadEXE() {
        String userHomeDirectory = System.getProperty("user.home", ".");

        // The progress property is unbound first, since setting a bound property throws.
        dbUploadProgressBar.progressProperty().unbind();
        dbUploadProgressBar.setProgress(-1.0); // This sets the progressBar to indeterminate as we do not know when the download will stop

        Properties prop = MainClass.resourceManager.getDBProperties();
        String downloadURL = prop.getProperty("app_download.url");

        FileDownloader fileDownloader = new FileDownloader();

        Thread thread1 = new Thread() {
            @Override
            public void run() {
                try {
                    fileDownloader.downloadFile(downloadURL, userHomeDirectory);

                    // So that we can get the file name from the url downloaded
                    String fileName = fileDownloader.getFileNameFromUrl(downloadURL);

                    // Open the downloaded installer from the user's home directory
                    File installerFile = new File(userHomeDirectory + File.separator + fileName);
                    // Opens the installer with the desktop's associated application; an
                    // IOException here, like one from the download, is printed and logged on this
                    // thread.
                    Desktop.getDesktop()
                            .open(installerFile);
                } catch (IOException xcp) {
                    xcp.printStackTrace(System.err);
                    XLogger.createLog(xcp, MainSceneController.class.getName(), UserDAO.currentAppUser);
                }
            }
        };
        thread1.start();

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                // Loops until the downloader reports that it has stopped, updating the message on
                // every pass; only the latest message reaches the label.
                while (fileDownloader.isStillDownloading()) {
                    updateMessage("Downloaded: " + fileDownloader.getFormatedSize());
                }
                return null;
            }
        };

        // updateMessage delivers its values on the FX thread, so the label can be bound to
        // messageProperty while the loop runs on another thread.
        dbProgressLabel.textProperty().bind(task.messageProperty());
        Thread thread2 = new Thread(task);
        thread2.start();
    }

}
