package com.dortavo.bizblock.util;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Locale;

public class StringManipulator {
    
    public StringManipulator(){
    
    }
    
    public static String capitalizeFirstLetterInWords(String words) {
        
        // Splitting the string using a space
        String[] wordsArray = words.trim().split(" ");
        for (int i = 0; i < wordsArray.length; i++) {
            // Empty entries come from repeated spaces or an empty input
            if (wordsArray[i].isEmpty()) {
                continue;
            }
            // Only the first character is upper-cased; the rest of each word keeps its case.
            wordsArray[i] = wordsArray[i].substring(0,1).toUpperCase()+ wordsArray[i].substring(1, wordsArray[i].length());
        }
        
        // You can join each of the words using space
        return String.join(" ", wordsArray);
    }
    
    public static String formatCurrencyValue(Number value){
        //Nigeria Naira currency symbol(Unicode): 0x20A6
        
        StringBuilder sb = new StringBuilder();
        // Locale.US fixes the comma as thousands separator and the dot as decimal mark whatever
        // the default locale.
        try (Formatter formatter = new Formatter(sb, Locale.US)) {
            // Example: 1234567.891 gives "₦1,234,567.89"; any Number, whole or not, is formatted
            // through its double value.
            return formatter.format("\u20A6%,.2f", value.doubleValue()).toString();
        }
        catch(IllegalFormatException | FormatterClosedException xcp){
            throw xcp;
        }
        //%,.2f  print with 2 decimal places, seperating out the thousands with a comma
    }
    
    public static String formatAmount(double amount) {
        StringBuilder sb = new StringBuilder();
        try (Formatter formatter = new Formatter(sb, Locale.US)) {
            // Emits the naira sign as an HTML entity, so the result is meant for HTML or WebView
            // text.
            return formatter.format("&#8358;%,.2f", amount).toString();
        }
        //%,.2f  print with 2 decimal places, seperating out the thousands with a comma
    }
    
    public static String formatNumber(Number n){
        
        double d = n.doubleValue();
        // Up to two decimals with trailing zeros dropped: 2.50 gives "2.5", 3.0 gives "3".
        DecimalFormat dfSharp = new DecimalFormat("#.##");
        return dfSharp.format(d);
    }
}
