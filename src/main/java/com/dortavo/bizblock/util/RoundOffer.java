package com.dortavo.bizblock.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class RoundOffer {

    public static void main(String[] args) {
         // Scratch entry point printing 22/33 as a percentage, 66.67.
         NumberFormat nf = new DecimalFormat("0.00");
        double d = (22/33.0)*100;
        
        String s = new String(nf.format(d ));
        System.out.println(s);
        
    }
    
         /**
          * This method returns a String instance of the argument double
          * rounded to TWO decimal places
          * @param d The double to round
          * @return String instance
          */
        public static String twoDecimalPlaces (double d) {
           // The pattern always keeps two digits, so 3 gives "3.00"; DecimalFormat rounds
           // half-even, so 0.125 gives "0.12".
           NumberFormat nf = new DecimalFormat("0.00");
           return new String(nf.format(d));
        }
        
        /**
         * This method returns a String instance of the argument double
         * rounded to ONE decimal place
         * @param d The double to round
         * @return String instance
         */
        public static String oneDecimalPlace (double d) {
           NumberFormat nf = new DecimalFormat("0.0");
           return new String(nf.format(d));
        }

        /**
         * This method returns a String instance of the argument double
         * rounded to NO decimal place
         * @param d The double to round
         * @return String instance
         */
        public static String zeroDecimalPlaces (double d) {
           // Rounds to a whole number with half-even rounding, so 2.5 gives "2" and 3.5 gives "4".
           NumberFormat nf = new DecimalFormat("0");
           return new String(nf.format(d));
        }
    
}
