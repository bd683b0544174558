package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

/**
 * A text field. The length bounds stay null when the template does not set them.
 */
public class RowText extends Row {
    int lines = 1;
    Integer minLength;
    Integer maxLength;

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
}
