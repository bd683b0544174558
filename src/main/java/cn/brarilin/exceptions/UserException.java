/*
 * Checked exception with no message or cause; only its type reports the failure.
 */
package cn.brarilin.exceptions;

public class UserException extends Exception {

    public UserException() {
    }
}
