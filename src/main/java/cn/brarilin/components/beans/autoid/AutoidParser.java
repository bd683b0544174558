/*
 * Takes a string in its constructor and keeps none of it, so instances carry no state.
 */
package cn.brarilin.components.beans.autoid;

public class AutoidParser {
    public AutoidParser(String str) {
    }

}
