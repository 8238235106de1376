package es.calteto.android_tp_lib.printer;

/**
 * Clase que se lanza cuando un ticket está mal
 */
public class MalformedTicketException extends Exception{

}
