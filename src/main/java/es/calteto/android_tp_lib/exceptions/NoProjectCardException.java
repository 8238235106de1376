package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción para una tarjeta que no corresponde al proyecto.
 */
public class NoProjectCardException extends Exception {
}
