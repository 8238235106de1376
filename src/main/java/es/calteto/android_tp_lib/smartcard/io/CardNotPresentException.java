/*
 * Subtype of CardException, so handlers that catch CardException also catch it.
 */
package es.calteto.android_tp_lib.smartcard.io;

public class CardNotPresentException extends CardException {

}
