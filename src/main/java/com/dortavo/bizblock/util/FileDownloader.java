/*
 * Streams a URL's content into a file under savePath, named after the URL's last path segment,
 * while other threads can poll the byte count and a busy flag. downloadFile blocks its caller
 * until the copy ends and a five-second pause passes; the volatile fields let pollers see updates.
 * getFormatedSize turns the count into the largest 1024-based unit that reaches one.
 */
package com.dortavo.bizblock.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileDownloader {
    
    /**
     * Written only by the thread running downloadFile, and reset to zero once the stream and file
     * are open.
     */
    volatile long totalBytesRead;
    /**
     * Volatile so a thread polling isStillDownloading sees the change. It becomes false only 5
     * seconds after the copy ends, or when the download fails.
     */
    volatile boolean stillDownloading = true;
    
    public void downloadFile(String urlStr, String savePath) throws IOException {
        URL url = new URL(urlStr);
        try (InputStream in = url.openStream();
                FileOutputStream fos = new FileOutputStream(savePath+File.separator+getFileNameFromUrl(urlStr))) {

            // These resets run only after both the URL stream and the file open, so a failure to
            // open keeps the previous count, and finally still clears the flag.
            this.stillDownloading = true;
            this.totalBytesRead = 0;
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                System.out.println("Total Bytes Read: " + totalBytesRead);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                
            }
        } finally {
            stillDownloading = false;
        }
    }

    /**
     * Takes everything after the last slash, so a query string stays in the name: ".../a.zip?x=1"
     * gives "a.zip?x=1". A URL with no slash or ending in one throws IllegalArgumentException
     * before the output file is created.
     */
    public String getFileNameFromUrl(String url) {
        int lastSlashIndex = url.lastIndexOf("/");
        if (lastSlashIndex != -1 && lastSlashIndex < url.length() - 1) {
            return url.substring(lastSlashIndex + 1);
        } else {
            throw new IllegalArgumentException("Invalid URL format");
        }
    }
    
    public long getTotalBytesRead() {
        return totalBytesRead;
    }
    
    public boolean isStillDownloading(){
        return stillDownloading;
    }
    
    /**
     * For example, 1,572,864 bytes is 1536 kilobytes, or 1.5 megabytes, giving "1.5 megabytes";
     * under 1024 bytes the raw count is shown. The decimal separator follows the default locale.
     */
    public String getFormatedSize(){
        double kiloBytes = totalBytesRead / 1024.0;
        double megaBytes = kiloBytes / 1024.0;
        double gigaBytes = megaBytes / 1024.0;
        double teraBytes = gigaBytes / 1024.0;
        
        if( teraBytes >= 1 ){
            return String.format("%.1f terabytes", teraBytes);
        }
        
        if (gigaBytes >= 1) {
            return String.format("%.1f gigabytes", gigaBytes);
        }
        
        if (megaBytes >= 1) {
            return String.format("%.1f megabytes", megaBytes);
        }
        
        if (kiloBytes >= 1) {
            return String.format("%.1f kilobytes", kiloBytes);
        }
        
        return String.format("%d bytes", totalBytesRead);
    }
}
