package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción acotada al caso de base de datos.
 */
public class DatabaseException extends Exception {
}
