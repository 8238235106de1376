package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción acotada al caso de tarjetas.
 */
public class CardException extends Exception {

}
