/*
 * Builds JavaFX table cells that show numeric columns as text, money through
 * StringManipulator.formatCurrencyValue and counts through StringManipulator.formatNumber. Each
 * call returns a new cell, as a cell factory needs. Cells are reused as rows scroll, so an empty
 * or null item clears both text and graphic, or the cell would keep showing an old row's value.
 */
package com.dortavo.bizblock.util;

import javafx.scene.control.TableCell;

public final class CustomTableCellGenerator<S, T extends Number> {

   
    
    public TableCell<S, T> getCurrencyCell(){
        return new TableCell<S, T>() {
                    @Override
                    protected void updateItem(T amount, boolean empty) {
                        super.updateItem(amount, empty);
                        if (empty || amount == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(StringManipulator.formatCurrencyValue(amount));
                        }
                    }
                };
    }
    
    public TableCell<S, T> getQuantityCell(){
        return new TableCell<S, T>() {
                    @Override
                    protected void updateItem(T quantity, boolean empty) {
                        super.updateItem(quantity, empty);
                        if (empty || quantity == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(StringManipulator.formatNumber(quantity));
                        }
                    }
                };
    }
}
