/*
 * Checked exception with no message or cause; only its type reports the failure.
 */
package cn.brarilin.exceptions;

public class MetaException extends Exception {

    public MetaException() {
    }
}
