/*
 * Maps a row bean's runtime type to the class of the control that edits it, and asks that control
 * class for its field definitions by reflection. getRowClass chooses the class, splitting select
 * rows by their multi flag and cascade level. getFieldsDefn then invokes a public
 * getFieldsDefn(Context, Row) on that class, passing the class object as receiver, which the
 * reflection API ignores for a static method. Null is returned for an unmapped row type or for any
 * reflection failure.
 */
package cn.brarilin.components;

import android.content.Context;
import android.util.Log;

import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.components.beans.rows.RowBool;
import cn.brarilin.components.beans.rows.RowDate;
import cn.brarilin.components.beans.rows.RowDistrict;
import cn.brarilin.components.beans.rows.RowFloat;
import cn.brarilin.components.beans.rows.RowGps;
import cn.brarilin.components.beans.rows.RowInteger;
import cn.brarilin.components.beans.rows.RowSelect;
import cn.brarilin.components.beans.rows.RowText;
import cn.brarilin.components.beans.rows.RowTime;
import cn.brarilin.components.rows.RowCascadeSelect;
import cn.brarilin.components.rows.RowDatePicker;
import cn.brarilin.components.rows.RowDistrictPanel;
import cn.brarilin.components.rows.RowFloatValue;
import cn.brarilin.components.rows.RowGPSPanel;
import cn.brarilin.components.rows.RowIntegerValue;
import cn.brarilin.components.rows.RowMultiSelect;
import cn.brarilin.components.rows.RowSingleSelect;
import cn.brarilin.components.rows.RowSwitchPanel;
import cn.brarilin.components.rows.RowTextPanel;
import cn.brarilin.components.rows.RowTimePicker;

import java.lang.reflect.Method;
import java.util.List;

public class RowControlManager {
    /**
     * One field description: a key, a display title and a class, stored as given.
     */
    public static class FieldDefn {
        public String key;
        public String title;
        public Class clazz;

        public FieldDefn(String key, String title, Class clazz) {
            this.key = key;
            this.title = title;
            this.clazz = clazz;
        }
    }

    public static List<FieldDefn> getFieldsDefn(Context context, Row row) {
        Class<?> clazz = getRowClass(row);
        if (clazz == null)
            return null;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method
            // throws NoSuchMethodException, which the catch turns into null.
            Method method = clazz.getMethod("getFieldsDefn", Context.class, Row.class);
            // The cast is unchecked, so a list holding other element types fails only when its
            // elements are later read.
            return (List<FieldDefn>) method.invoke(clazz, context, row);
        } catch (Exception e) {
            // Logged under WorkbookFactory's name; String.valueOf turns a null message into the
            // text "null".
            Log.e(WorkbookFactory.class.getSimpleName(), String.valueOf(e.getLocalizedMessage()));
            return null;
        }
    }

    /**
     * Tests run in order and the first match wins, which decides the result whenever one row class
     * extends another.
     */
    public static Class<?> getRowClass(Row row) {
        if (row instanceof RowText) {
            return RowTextPanel.class;
        } else if (row instanceof RowInteger) {
            return RowIntegerValue.class;
        } else if (row instanceof RowFloat) {
            return RowFloatValue.class;
        } else if (row instanceof RowDate) {
            return RowDatePicker.class;
        } else if (row instanceof RowTime) {
            return RowTimePicker.class;
        } else if (row instanceof RowSelect) {
            RowSelect rs = (RowSelect)row;
            if (rs.isMulti()) {
                return RowMultiSelect.class;
            } else {
                // Single selects with a cascade level of 2 or more use the cascading control;
                // levels 0 and 1 use the plain single select.
                if (rs.getCascadeLevel() > 1)
                    return RowCascadeSelect.class;
                else
                    return RowSingleSelect.class;
            }
        } else if (row instanceof RowGps) {
            return RowGPSPanel.class;
        } else if (row instanceof RowBool) {
            return RowSwitchPanel.class;
        } else if (row instanceof RowDistrict) {
            return RowDistrictPanel.class;
        }
        // Any other row type, and null, maps to no control.
        return null;
    }
}
