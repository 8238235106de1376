/*
 * Card exception subtype with no members; it adds only a distinct type.
 */
package es.calteto.android_tp_lib.nfc.cards;

import es.calteto.android_tp_lib.exceptions.CardException;

public class DesfireError extends CardException {

}
