package com.dortavo.bizblock.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip a folder and it's contents.
 */
public class ZipUtil {

    private List<String> fileList;

    private String sourceFolderURL;
    private String zipFileURL;

    /**
     * The flag is static, so isZipping reports whether any instance is zipping.
     */
    private static volatile boolean currentlyZiping = false;
    private volatile int noOfFilesZiped;
    private int totalFiles;

    /**
     * Instantiate this class
     *
     * @param sourceFolderURL Folder to be zipped.
     * @param zipFileURL      Zip file to be created.
     */
    public ZipUtil(String sourceFolderURL, String zipFileURL) {

        noOfFilesZiped = 0;

        fileList = new ArrayList<String>();

        this.sourceFolderURL = sourceFolderURL;
        this.zipFileURL = zipFileURL;

        totalFiles = 0;
    }

    /**
     * Check whether the class is currently busy zipping files.
     *
     * @return boolean
     */
    public static boolean isZipping() {

        return ZipUtil.currentlyZiping;
    }

    /**
     * Returns the number of files zipped so far.
     *
     * @return integer
     */
    public int getNoOfFilesZiped() {

        return noOfFilesZiped;
    }

    /**
     * Returns the total no of files to be zipped.
     *
     * @return integer
     */
    public int getTotalFiles() {

        return totalFiles;
    }

    public void zipIt() throws IOException {

        // The flag is set before the folder walk, so pollers see it during listing too.
        ZipUtil.currentlyZiping = true;

        generateFileList(new File(getSourceFolderURL()));
        totalFiles = fileList.size();

        byte[] buffer = new byte[1024];
        String source = new File(sourceFolderURL).getName();

        try (FileOutputStream fos = new FileOutputStream(zipFileURL); ZipOutputStream zos = new ZipOutputStream(fos);) {

            System.out.println("Output to Zip: " + zipFileURL);

            for (String file : this.fileList) {
                if (Thread.currentThread().isInterrupted()) {
                    // InterruptedIOException is an IOException, so it passes through the catch
                    // below and the finally still clears the flag.
                    throw new InterruptedIOException("Zipping was cancelled");
                }
                System.out.println("File Added: " + file);
                // Entries are prefixed with the source folder's own name. For example, source
                // "/data/app" and "db/x.dat" give "app/db/x.dat" (with the platform separator).
                ZipEntry ze = new ZipEntry(source + File.separator + file);
                zos.putNextEntry(ze);
                try (FileInputStream in = new FileInputStream(sourceFolderURL + File.separator + file);) {
                    int len;
                    // read returns -1 at end of file, ending the copy.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }

                noOfFilesZiped++;

                System.out.println("No of files zipped: " + noOfFilesZiped);
            }

            // putNextEntry closes the previous entry, so only the last one needs closing here.
            zos.closeEntry();

            System.out.println("Folder successfully compressed");

        } catch (IOException xcp) {
            xcp.printStackTrace(System.err);
            throw xcp;
        } finally {
            // The flag is cleared on failure too, which ends the progress loop in ZipDatabaseTask.
            ZipUtil.currentlyZiping = false;
        }

        System.out.println("currentlyZiping: " + ZipUtil.currentlyZiping);

    }

    /**
     * Traverse a directory and get all files, and add the file into fileList
     *
     * @param node file or directory.
     */
    public void generateFileList(File node) {

        // Add file only
        if (node.isFile()) {

            fileList.add(generateZipEntry(node.toString()));
        }

        if (node.isDirectory()) {

            System.out.println("Directory name: " + node.toString());

            // Exclude the invoices directory.
            if (!node.toString().contains("invoices")) {

                String[] subNote = node.list();
                for (String filename : subNote) {
                    generateFileList(new File(node, filename));
                }

            }

        }

    }

    /**
     * Format the file path for zip
     *
     * @param file file path
     * @return Formatted file path
     */
    private String generateZipEntry(String file) {

        // This removes the source folder and one separator; "/data/app/db/x.dat" with source
        // "/data/app" gives "db/x.dat". It requires the path to start with sourceFolderURL.
        return file.substring(sourceFolderURL.length() + 1, file.length());
    }

    /////////////////////////////////////// GETTERS AND SETTERS //////////////////////////////////////////////
    /**
     * Get the folder that is to be zipped.
     *
     * @return Folder that is going to be zipped.
     */
    public String getSourceFolderURL() {
        return sourceFolderURL;
    }

    /**
     * Set the folder that is to be zipped
     *
     * @param sourceFolderURL Folder to be zipped.
     */
    public void setSourceFolderURL(String sourceFolderURL) {
        this.sourceFolderURL = sourceFolderURL;
    }

    /**
     * URL of Zip file that is to be produced from the whole operation.
     *
     * @return Zip file.
     */
    public String getZipFileURL() {
        return zipFileURL;
    }

    /**
     * Set the URL of the Zip file that is to be produced.
     *
     * @param zipFileURL Zip file to be produced..
     */
    public void setZipFileURL(String zipFileURL) {
        this.zipFileURL = zipFileURL;
    }

}
