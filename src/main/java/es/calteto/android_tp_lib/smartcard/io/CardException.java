/*
 * Checked exception for this package, separate from the CardException that DesfireError extends.
 */
package es.calteto.android_tp_lib.smartcard.io;

public class CardException extends Exception {

}
