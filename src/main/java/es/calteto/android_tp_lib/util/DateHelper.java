package es.calteto.android_tp_lib.util;

/**
 * Checked exception that adds no state, so only its type distinguishes it.
 */
public class DateHelper$DateException extends Exception{
  }
