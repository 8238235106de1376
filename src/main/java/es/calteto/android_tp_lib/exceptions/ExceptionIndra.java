package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción libre.
 */
public class ExceptionIndra extends Exception {
}
