package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción acotada al caso de ficheros xml.
 */
public class XmlException extends Exception {

}
