/*
 * Exception carrying integer reason and operation codes; both are package-private and stay null
 * until set.
 */
package es.calteto.android_tp_lib.sam;

public class SamException extends Exception {

    Integer reason;
    Integer operation;

    @Override
    public String toString() {
        String ret = " SamException [reason=" + reason + ", operation="
                + operation + "]";
        // When a cause exists, its text is placed between the base string and the codes.
        if (this.getCause() != null)
             ret = super.toString() + " " + this.getCause().toString() + " " + ret;
        else
            ret = super.toString() + " " + ret;
        return ret;
    }
}
