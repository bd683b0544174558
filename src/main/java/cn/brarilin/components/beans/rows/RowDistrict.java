package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

/**
 * A district field; level 1 asks for the province only, each level up to 5 adds one more part.
 */
public class RowDistrict extends Row {
    int level = 1;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
