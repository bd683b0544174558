package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

/**
 * An integer field. The bounds are inclusive and stay null when the template does not set them.
 */
public class RowInteger extends Row {
    Integer minValue;
    Integer maxValue;

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }
}
