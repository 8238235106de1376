/*
 * Checked exception that adds no members beyond those inherited from Exception.
 */
package es.calteto.android_tp_lib.sam;

public class SamControllerException extends Exception {

}
