/*
 * Declares a Row subtype that adds no fields or methods of its own.
 */
package cn.brarilin.components.beans.rows;

import cn.brarilin.components.beans.Row;

public class RowBool extends Row {

}
