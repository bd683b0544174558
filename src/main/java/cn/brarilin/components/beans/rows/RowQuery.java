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

    public void setDict(String dict) {
        this.dict = dict;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
}
