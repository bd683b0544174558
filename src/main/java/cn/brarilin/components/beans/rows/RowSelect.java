/*
 * Extends Row with choice settings: whether several values may be picked, the option strings, and
 * a cascade level starting at 0.
 */
package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

import java.util.ArrayList;

public class RowSelect extends Row {
    boolean multi = false;
    ArrayList<String> values = new ArrayList<>();
    int cascadeLevel = 0;

    public int getCascadeLevel() {
        return cascadeLevel;
    }

    public void setCascadeLevel(int cascadeLevel) {
        this.cascadeLevel = cascadeLevel;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getValues;
     * passing null replaces the initial empty list.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
