/*
 * Card-reader exception whose string form adds its cause, when present, and the numeric reason and
 * operation codes.
 */
package es.calteto.android_tp_lib.exceptions;

/**
 * Excepción acotada al caso de lector de tarjetas.
 */
public class CardReaderException extends Exception {

  Integer reason;
  Integer operation;

  @Override
  public String toString() {

    // Unset codes print as "null".
    String msg = " CardReaderException [reason=" + reason + ", operation=" + operation + "]";
    if (getCause() != null) {
      return super.toString() + " " + getCause().toString() + " " + msg;
    } else {
      return super.toString() + " " + msg;
    }
  }
}
