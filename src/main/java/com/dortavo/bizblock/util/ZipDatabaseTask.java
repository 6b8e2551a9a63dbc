package com.dortavo.bizblock.util;

import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.MainSceneController;
import com.dortavo.bizblock.dbconfig.DatabaseDAO;
import com.dortavo.bizblock.users.User;

import java.io.File;
import java.io.IOException;

import javafx.concurrent.Task;

/**
 * Zip the database in a task.
 */
public class ZipDatabaseTask extends Task<Void> {

    private volatile double progress = 0.0;

    private double percentChunk;

    private String sourceFolder;
    private String zipFileURL;
    private IOException zipFailure;

    private MainSceneController mainSceneController;

    /**
     * Constructor containing the User that initiates the backup.
     *
     * @param user User that initiates the backup.
     * @param msc  MainSceneController, so that we can call it's methods.
     */
    public ZipDatabaseTask(User user, MainSceneController msc) {
        mainSceneController = msc;
    }

    @Override
    protected Void call() throws Exception {

        // Shut down Derby database so that we can zip it. 
        DatabaseDAO.shutDownDerby();
        // Derby is shut down first so its files are not being written while they are zipped.
        zipFolder();
        return null;

    }

    /**
     * Zip the folder into zip file with the name variable @zipFileURL, returning once the zipping has
     * ended; a failure of it is thrown, and a cancel of the task stops it.
     */
    private void zipFolder() throws IOException, InterruptedException {

        sourceFolder = MainClass.resourceManager.getAppSystemDirectory();
        // The archive is written to the user's home directory, or the working directory if that is
        // unset, and named after the app_sys.dir property.
        zipFileURL = System.getProperty("user.home", ".") + File.separator + MainClass.resourceManager.getDBProperties().getProperty("app_sys.dir") + ".zip";

        final ZipUtil zipUtil = new ZipUtil(sourceFolder, zipFileURL);

        final Thread zipThread = new Thread() {

            @Override
            public void run() {

                try {
                    zipUtil.zipIt();
                } catch (IOException xcp) {
                    // The failure is kept and rethrown on the task thread after the join.
                    zipFailure = xcp;
                }
                // The dialog is closed whether zipping succeeded or failed.
                mainSceneController.closeErrorReportDialog();

            }
        };
        Thread getTotalThread = new Thread() {

            @Override
            public void run() {

                while (zipThread.isAlive()) {
                    try {

                        sleep(1000);
                        // Percent per file; for example, 200 files gives 0.5 each.
                        percentChunk = 100 / (double) zipUtil.getTotalFiles();
                        System.out.println("Total no. of files: " + (zipUtil.getTotalFiles()));
                        System.out.println("Percent Chunk: " + percentChunk);

                        while (ZipUtil.isZipping()) {
                            if (isCancelled()) {
                                // zipIt checks for interrupts between files, so cancellation takes
                                // effect after the current file.
                                zipThread.interrupt();
                            }

                            // Update the progress.
                            progress = percentChunk * zipUtil.getNoOfFilesZiped();
                            updateProgress(progress, 100);
                        }

                    } catch (InterruptedException t) {
                    }
                }
            }
        };

        zipThread.start();
        getTotalThread.start();
        // The task waits here until zipping ends. The join also makes the zipFailure write visible
        // to this thread.
        zipThread.join();
        if (zipFailure != null) {
            throw zipFailure;
        }
    }
}
