/*
 * Checked exception with no message or cause; only its type reports the failure.
 */
package cn.brarilin.exceptions;

public class SpeciesException extends Exception {

    public SpeciesException() {
    }
}
