package es.calteto.android_tp_lib.exceptions;

/**
 * Esta excepción será obtenida al fallar la selección de la aplicación en la tarjeta.
 */
public class SelectCardException extends Exception {
}
