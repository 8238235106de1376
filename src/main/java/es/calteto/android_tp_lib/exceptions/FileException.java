package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción acotada al caso de ficheros.
 */
public class FileException extends Exception {

}
