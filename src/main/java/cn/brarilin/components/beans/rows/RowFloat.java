package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

/**
 * A decimal field. The bounds stay null when the template does not set them.
 */
public class RowFloat extends Row {
    Float minValue;
    Float maxValue;

    public Float getMinValue() {
        return minValue;
    }

    public void setMinValue(Float minValue) {
        this.minValue = minValue;
    }

    public Float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Float maxValue) {
        this.maxValue = maxValue;
    }
}
