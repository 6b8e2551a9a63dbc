/*
 * Shows an HTML string in an embedded JavaFX WebView sized to fill this region, and asks the page
 * to print as soon as loading succeeds.
 */
package com.dortavo.bizblock.invoice;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebView;

public class InvoiceWebView extends Region
{

   final WebView browser = new WebView();
   final WebEngine webEngine = browser.getEngine();

   public InvoiceWebView(String content)
   {
       getStyleClass().add("browser");
       webEngine.loadContent(content);
       getChildren().add(browser);
       
       // print once the content has finished loading
       webEngine.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) -> {
           // Runs on every successful load of this engine, so a later reload would print again.
           if (newState == Worker.State.SUCCEEDED) {
              webEngine.executeScript("window.print()");
                         
            }           
       });
        webEngine.setOnError((WebErrorEvent event) -> {
            // Engine errors are only logged to standard error with their message; the view stays
            // open.
            System.err.println("JavaScript Error: " + event.getMessage());
        });

   }

   @Override protected void layoutChildren()
   {
     double w = getWidth();
     double h = getHeight();
     layoutInArea(browser, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
   }

   /**
    * The preferred size is a fixed 750 by 500 whatever height or width is given, while
    * layoutChildren still stretches the browser to whatever size the region receives.
    */
   @Override protected double computePrefWidth(double height)
   {
     return 750;
   }

   @Override protected double computePrefHeight(double width)
   {
     return 500;
   }

}
