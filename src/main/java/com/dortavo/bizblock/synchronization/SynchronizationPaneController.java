/*
 * Runs a synchronization task from a JavaFX pane, either once on demand or repeatedly on a timer,
 * and shows its progress and messages. A manual start builds a new SynchronizationTask, binds both
 * progress controls to it and runs it on a new thread. When the task succeeds, stopSynchronization
 * and autoSyncBtnClicked reset the buttons and, if auto-sync is on, start a countdown. The
 * countdown is a Timeline ticking every half second. When it ends, it starts the next run and a
 * second Timeline of the same length as a timeout, which stops the run unless success stops the
 * timeout first.
 */
package com.dortavo.bizblock.synchronization;

import com.dortavo.bizblock.inventory.InventoryPaneController;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.DimensionSetter;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * FXML Controller class
 *
 */
public class SynchronizationPaneController implements Initializable {

    @FXML
    private ToolBar toolBar;
    @FXML
    private Button startBtn;
    @FXML
    private Button stopBtn;
    @FXML
    private ToggleButton autoSyncBtn;
    @FXML
    private ComboBox<String> intervalCB;
    @FXML
    private Label timeLabel;

    @FXML
    private VBox syncVBox;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    protected TextFlow textFlow;

    @FXML
    protected ProgressBar progressBar;

    @FXML
    protected ProgressIndicator progressIndicator;

    /**
     * Remaining half-second ticks of the auto-sync countdown, set to twice the interval in seconds
     * and decremented by countDown.
     */
    private int interval;

    /**
     * Same as interval, for the timeout that runs while an automatically started synchronization
     * is in progress.
     */
    private int timeOutInterval;

    /**
     * The current run, replaced by each runSynchronizationTask; stopSynchronization cancels it, so
     * it must have been set before a stop.
     */
    public SynchronizationTask syncData;

    /**
     * Countdown to the next automatic run; startCountDown stops the old one before replacing it,
     * so only one ticks at a time.
     */
    private Timeline timeline;

    /**
     * Timeout for an automatic run; it is stopped on success, on stop and when auto-sync is
     * switched off.
     */
    private Timeline timeOut;

    private InventoryPaneController inventoryPaneController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Sizes the tool bar and sync box through DimensionSetter before the handlers are wired.
        DimensionSetter<Void> ds = new DimensionSetter<>();
        ds.setToolBar(toolBar);
        ds.setSyncVBox(syncVBox);
        ds.setAllDimensions();
        startBtn.setOnAction(event -> startBtnClicked());
        stopBtn.setOnAction(event -> stopBtnClicked());
        // These labels must match the cases in getSelectedInterval exactly; any other text falls
        // back to one minute.
        intervalCB.getItems().addAll("1 Minute", "5 Minutes", "10 Minutes", "15 Minutes", "20 Minutes", "30 Minutes", "1 Hour");
        // The interval can only be picked while auto-sync is on, and autoSyncBtnClicked enables
        // it.
        intervalCB.setDisable(true);
        autoSyncBtn.setOnAction(event -> autoSyncBtnClicked());
    }

    private void startBtnClicked() {
        // Blocks a second start and auto-sync while a manual run is active; stopSynchronization
        // enables them again.
        startBtn.setDisable(true);
        stopBtn.setDisable(false);
        autoSyncBtn.setDisable(true);
        runSynchronizationTask();
    }

    private void runSynchronizationTask() {
        try {
            // A fresh task is built for each run, with this controller passed to its constructor.
            syncData = new SynchronizationTask(this);
            textFlow.getChildren().clear();

            // The bars are still bound to the previous task, and JavaFX refuses to set a bound
            // property, so they are unbound before being reset to zero.
            progressBar.progressProperty().unbind();
            progressIndicator.progressProperty().unbind();
            progressBar.setProgress(0);
            progressIndicator.setProgress(0);

            progressBar.progressProperty().unbind();
            // Both controls follow this task's progress until the next run unbinds them.
            progressBar.progressProperty().bind(syncData.progressProperty());
            progressIndicator.progressProperty().unbind();
            progressIndicator.progressProperty().bind(syncData.progressProperty());
            // Success handlers run on the JavaFX application thread. stopSynchronization already
            // calls autoSyncBtnClicked, so the countdown is started twice; the second start
            // replaces the first because startCountDown stops the old timeline. The empty lines
            // space runs apart in the log.
            syncData.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, event -> {
                stopSynchronization();
                appendErrorLine("");
                appendErrorLine("");
                appendErrorLine("");
                if (timeOut != null) {
                    timeOut.stop();
                }
                autoSyncBtnClicked();
            });

            // The task runs on its own thread, so the UI stays responsive while it works.
            new Thread(syncData).start();
        } catch (Exception xcp) {
            // On failure the user is alerted, auto-sync is re-evaluated so a countdown can resume,
            // and the exception is logged with the current user.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "There was an error, please contact the software developers.\n" + xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            autoSyncBtnClicked();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, SynchronizationPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    private void stopBtnClicked() {
        stopSynchronization();
        // The sleep runs on a thread of its own, so the UI stays free for the two seconds before
        // the stop message is queued.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                // The append methods post their work through Platform.runLater, so calling them
                // from this background thread is allowed.
                appendErrorLine("Synchroniztion stopped by user.");
                appendTextLine("--");
                appendTextLine("--");
                appendTextLine("--");
                appendTextLine("--");
                appendTextLine("--");
                appendTextLine("--");
            } catch (InterruptedException ex) {
            }
        }).start();
    }

    /**
     * Called only when the timeout Timeline finishes, that is, when an automatic run has not
     * succeeded within one interval.
     */
    private void timedOut() {
        stopSynchronization();
        // This also sleeps on a thread of its own for two seconds before the timeout message is
        // queued.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                appendErrorLine("Synchroniztion timed out.");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
                appendErrorLine("--");
            } catch (InterruptedException ex) {
            }
        }).start();
    }

    /**
     * Called on toggle, after each finished run and after stop; a selected toggle restarts the
     * countdown, otherwise the selection is cleared, a pending timeout stopped and the label reset
     * to 00:00.
     */
    private void autoSyncBtnClicked() {
        if (autoSyncBtn.isSelected()) {
            startBtn.setDisable(true);
            intervalCB.setDisable(false);

            String selectedItem = intervalCB.getSelectionModel().getSelectedItem();
            // A selection is required because getSelectedInterval switches on it, and a switch on
            // a null String throws NullPointerException.
            if (selectedItem == null || selectedItem.isEmpty()) {
                intervalCB.getSelectionModel().selectFirst();
            }
            startCountDown();
        } else {
            intervalCB.getSelectionModel().clearSelection();
            intervalCB.setDisable(true);
            startBtn.setDisable(false);
            if (timeOut != null) {
                timeOut.stop();
            }
            stopCountDown();
        }
    }

    /**
     * Hooked up from FXML for combo box changes: the running countdown is reset and, with
     * auto-sync on, restarted with the new interval.
     */
    @FXML
    public void intervalCBChange() {
        stopCountDown();
        if (autoSyncBtn.isSelected())
            startCountDown();
    }

    private void startCountDown() {
        if (timeline != null) {
            timeline.stop();
        }
        // Counts half seconds, so picking 1 Minute gives 60 * 2 = 120 ticks.
        interval = (getSelectedInterval() * 2);

        timeline = new Timeline(new KeyFrame(Duration.seconds(0.5), event -> {
            countDown();
        }));
        // The two extra cycles let the count run from 120 down to -1, which is 122 cycles or about
        // 61 seconds; the last three ticks (1, 0, -1) all show 00:00.
        timeline.setCycleCount(interval + 2);
        // When the countdown ends, the next run starts together with its timeout.
        timeline.setOnFinished(event -> {
            timeLabel.setTextFill(Color.web("#00ff00", 1.0));
            runSynchronizationTask();
            startTimeOut();
        });
        timeline.play();
    }

    private void startTimeOut() {
        // Called from the countdown's onFinished, so that timeline has normally just ended;
        // stopping it again has no further effect.
        if (timeline != null) {
            timeline.stop();
        }
        if (timeOut != null) {
            timeOut.stop();
        }
        // The timeout lasts as long as the interval, so a one-minute auto-sync gives each run
        // about one minute to succeed.
        timeOutInterval = (getSelectedInterval() * 2);

        timeOut = new Timeline(new KeyFrame(Duration.seconds(0.5), event -> {
            timeOutCountDown();
        }));
        timeOut.setCycleCount(timeOutInterval + 2);
        timeOut.setOnFinished(event -> {
            timeLabel.setTextFill(Color.web("#00ff00", 1.0));
            timedOut();
        });
        timeOut.play();
    }

    /**
     * Maps the selected label to seconds; any label not listed gives 60.
     */
    private int getSelectedInterval() {
        String selectedItem = intervalCB.getSelectionModel().getSelectedItem();
        switch (selectedItem) {
            case "1 Minute":
                return 60;
            case "5 Minutes":
                return 60 * 5;
            case "10 Minutes":
                return 60 * 10;
            case "15 Minutes":
                return 60 * 15;
            case "20 Minutes":
                return 60 * 20;
            case "30 Minutes":
                return 60 * 30;
            case "1 Hour":
                return 60 * 60;
            default:
                return 60;
        }
    }

    private void stopCountDown() {
        if (timeline != null) {
            timeline.stop();
        }
        // Resets the label to 00:00 in bright green.
        String formatedTime = String.format("%02d:%02d", 0, 0);
        timeLabel.setTextFill(Color.web("#00ff00", 1.0));
        timeLabel.setText(formatedTime);
    }

    private void countDown() {
        // interval counts half seconds, so it is halved before being split; 601 gives 300 s, shown
        // as 05:00.
        int minutes = interval / 2 / 60;
        int seconds = interval / 2 % 60;
        String formatedTime = String.format("%02d:%02d", minutes, seconds);
        // Odd ticks are bright green and even ticks dim grey, so the label blinks once per second
        // and each time stays for two ticks (601 and 600 both show 05:00).
        if (interval % 2 > 0) {
            timeLabel.setTextFill(Color.web("#009900", 1.0));
            timeLabel.setText(formatedTime);
        } else {
            timeLabel.setTextFill(Color.web("#555555", 0.8));
            timeLabel.setText(formatedTime);
        }
        interval--;
    }

    private void timeOutCountDown() {
        int minutes = timeOutInterval / 2 / 60;
        int seconds = timeOutInterval / 2 % 60;
        String formatedTime = String.format("%02d:%02d", minutes, seconds);
        // Same blinking as countDown, but in red to mark the timeout.
        if (timeOutInterval % 2 > 0) {
            timeLabel.setTextFill(Color.web("#ff0000", 1.0));
            timeLabel.setText(formatedTime);
        } else {
            timeLabel.setTextFill(Color.web("#555555", 0.8));
            timeLabel.setText(formatedTime);
        }
        timeOutInterval--;
    }

    protected void appendTextLine(String textString) {
        // The Text node is built on the caller's thread; only adding it to the scene is posted to
        // the FX thread.
        Text text = new Text(textString + "\n");
        text.setFont(new Font(15));
        text.setFill(Color.GREEN);

        // Platform.runLater lets background threads call this; setting Vvalue to 1, the
        // ScrollPane's default maximum, keeps the newest line in view.
        Platform.runLater(() -> {
            textFlow.getChildren().add(text);
            scrollPane.setVvalue(1);
        });
    }

    /**
     * Same as appendTextLine in red, used for stop and timeout messages and blank spacer lines.
     */
    protected void appendErrorLine(String textString) {
        Text text = new Text(textString + "\n");
        text.setFont(new Font(15));
        text.setFill(Color.RED);

        Platform.runLater(() -> {
            textFlow.getChildren().add(text);
            scrollPane.setVvalue(1);
        });
    }

    /**
     * Same as appendTextLine, in goldenrod.
     */
    protected void appendWarningLine(String textString) {
        Text text = new Text(textString + "\n");
        text.setFont(new Font(15));
        text.setFill(Color.GOLDENROD);

        Platform.runLater(() -> {
            textFlow.getChildren().add(text);
            scrollPane.setVvalue(1);
        });
    }

    public void stopSynchronization() {
        // Puts the buttons back in their idle state, then cancels the run, stops the timeout and
        // lets autoSyncBtnClicked restart or clear the countdown.
        startBtn.setDisable(false);
        stopBtn.setDisable(true);
        autoSyncBtn.setDisable(false);
        // Requires syncData to have been set by runSynchronizationTask.
        syncData.cancelTask();
        if (timeOut != null) {
            timeOut.stop();
        }
        autoSyncBtnClicked();
    }

    /**
     * @return the inventoryPaneController
     */
    public InventoryPaneController getInventoryPaneController() {
        return inventoryPaneController;
    }

    /**
     * @param inventoryPaneController the inventoryPaneController to set
     */
    public void setInventoryPaneController(InventoryPaneController inventoryPaneController) {
        this.inventoryPaneController = inventoryPaneController;
    }

}
