/*
 * Sizes an optional toolbar, table view and VBox to the primary screen's usable area. Callers
 * register whichever components they have through the setters and then call setAllDimensions,
 * which reads the screen bounds once and skips any component still null; calling it again
 * reapplies the sizes.
 */
package com.dortavo.bizblock.util;

import javafx.geometry.Rectangle2D;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;

/**
 * DimensionSetter contains lists that requires its
 * component size adjusted to screen resolution.
 * 
 */
public class DimensionSetter<T> {
    
    private ToolBar toolBar;
    private TableView<T> tableView;
    private VBox syncVBox;

    public DimensionSetter() {
    
    }
    
    /**
     * This method sets dynamic dimensions on some
     * elements based on the screen dimension of the
     * device and resolution.
     */
    public void setAllDimensions() {
        
        // Visual bounds leave out areas the system reserves, such as taskbars, so the sizes follow
        // the usable space.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        
        if(tableView != null) {
            // With a 1920 by 1040 usable area, the table prefers 1880 wide and 840 high.
            tableView.setPrefHeight(primaryScreenBounds.getHeight() - 200);
            tableView.setPrefWidth(primaryScreenBounds.getWidth() - 40);
        }
        
        if(toolBar != null) {
            toolBar.setPrefWidth(primaryScreenBounds.getWidth() - 40);
        }
        
        if(syncVBox != null) {
            syncVBox.setPrefHeight(primaryScreenBounds.getHeight() - 200);
        }
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public void setToolBar(ToolBar toolBar) {
        this.toolBar = toolBar;
    }

    public TableView<T> getTableView() {
        return tableView;
    }

    public void setTableView(TableView<T> tableView) {
        this.tableView = tableView;
    }

    public VBox getSyncVBox() {
        return syncVBox;
    }

    public void setSyncVBox(VBox syncVBox) {
        this.syncVBox = syncVBox;
    }
    
}
