/*
 * Holds a date-related checked exception.
 */
package es.calteto.android_tp_lib.util;

public class DateHelper {
    /**
     * Checked exception that adds no state, so only its type distinguishes it.
     */
    public static class DateException extends Exception{
      }
}
