/*
 * Lets a Swing file chooser show only directories and files whose paths end in jpg, jpeg, gif or
 * png, ignoring case, and labels the filter Image Files.
 */
package com.dortavo.bizblock.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A filter for JFileChooser which filters out 
 * all files that are not of type jpg,jpeg,gif,png
 */
public class PictureFilter extends FileFilter {
    @Override
    public boolean accept(File f) {
        // Directories pass so the user can still browse into folders to reach images.
        if (f.isDirectory()) {
            return true;
        }
        
        if (f.getAbsolutePath().toLowerCase().endsWith("jpg")) {
            return true;
        }

        if (f.getAbsolutePath().toLowerCase().endsWith("jpeg")) {
            return true;
        }
        
        if (f.getAbsolutePath().toLowerCase().endsWith("gif")) {
            return true;
        }

        if (f.getAbsolutePath().toLowerCase().endsWith("png")) {
            return true;
        }
        return false;
    }

    @Override
    public String getDescription() {
        return "Image Files";
    }
}
