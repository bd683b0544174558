package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

/**
 * A dictionary query field. It extends Row, not RowText: RowControlManager has no control for it,
 * so it is parsed but not shown.
 */
public class RowQuery extends Row {
    String dict;
    Integer minLength;
    Integer maxLength;

    public String getDict() {
        return dict;
    }

    public void setDict(String dict) {
        this.dict = dict;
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
