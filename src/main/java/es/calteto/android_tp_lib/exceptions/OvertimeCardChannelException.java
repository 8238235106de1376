package es.calteto.android_tp_lib.exceptions;

/**
 * Esta excepción será obtenida cuando el canal de la tarjeta se cierra por timeout.
 */
public class OvertimeCardChannelException extends Exception  {

}
