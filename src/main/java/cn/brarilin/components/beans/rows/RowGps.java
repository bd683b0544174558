/*
 * Extends Row with GPS settings: four boolean flags and a format string, each with its own getter
 * and setter. gpsOnly and the deprecated userInput are set to false explicitly, while gpsDfm and
 * gpsAlt start false as Java defaults.
 */
package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

public class RowGps  extends Row {
    boolean gpsOnly = false;
    @Deprecated
    boolean userInput = false;
    boolean gpsDfm;
    boolean gpsAlt;
    String format;

    /**
     * Overrides Row's format accessors so reads and writes go to this class's own format field,
     * which starts null.
     */
    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isGpsOnly() {
        return gpsOnly;
    }

    public void setGpsOnly(boolean gpsOnly) {
        this.gpsOnly = gpsOnly;
    }

    public boolean isUserInput() {
        return userInput;
    }

    public void setUserInput(boolean userInput) {
        this.userInput = userInput;
    }

    public boolean isGpsDfm() {
        return gpsDfm;
    }

    public void setGpsDfm(boolean gpsDfm) {
        this.gpsDfm = gpsDfm;
    }

    public boolean isGpsAlt() {
        return gpsAlt;
    }

    public void setGpsAlt(boolean gpsAlt) {
        this.gpsAlt = gpsAlt;
    }
}
