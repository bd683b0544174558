/*
 * Tests read a JSON template from a test resource, build a Workbook with WorkbookFactory.fromJson
 * and check what the parse yields: workbook flags, sheets, typed rows, list views and the
 * sub-workbook. A second test maps each parsed row to the control class RowControlManager picks,
 * and a third feeds truncated JSON to check the failure path.
 */
package cn.brarilin.components.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.rows.RowDistrict;
import cn.brarilin.components.beans.rows.RowFloat;
import cn.brarilin.components.beans.rows.RowGps;
import cn.brarilin.components.beans.rows.RowInteger;
import cn.brarilin.components.beans.rows.RowSelect;
import cn.brarilin.components.beans.rows.RowText;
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
import cn.brarilin.fielddata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

/** The example template of the reference (editing.md 4.4) parsed as the app parses a dataset's uiconfig. */
@RunWith(RobolectricTestRunner.class)
public class WorkbookFactoryTest {
    private static Workbook example() {
        InputStream in = WorkbookFactoryTest.class.getResourceAsStream("example-template.json");
        // The \A delimiter makes Scanner return the whole stream as one token, so the full file
        // text reaches fromJson.
        return WorkbookFactory.fromJson(RuntimeEnvironment.getApplication(), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void theExampleGivesItsSheetsRowsViewsAndSubWorkbook() {
        Workbook wb = example();
        // A second parse of the same text returns the very same object, so fromJson hands back a
        // kept Workbook rather than building a new one on each call.
        assertSame(wb, example());
        // Several getters are joined with | so one assertion checks them all and a failure shows
        // every value at once.
        assertEquals("plot|Plot survey|loc|1|0|1", wb.getName() + "|" + wb.getTitle() + "|" + wb.getGps() + "|"
                + wb.getCamera() + "|" + wb.getMovie() + "|" + wb.getVoice());
        assertEquals(2, wb.getSheets().size());
        Sheet basic = wb.getSheet(0);
        assertEquals("Basic|General information", basic.getCaption() + "|" + basic.getRemarks());
        assertEquals("observer", basic.getRequiredRow().getName());

        RowText observer = (RowText) wb.getRow("observer");
        // A minimum length that is not set prints as null, and the auto value is kept as written,
        // not resolved at parse time.
        assertEquals("{auto|userName}|true|1|null|40", observer.getValue() + "|" + observer.isRequired() + "|"
                + observer.getLines() + "|" + observer.getMinLength() + "|" + observer.getMaxLength());
        assertEquals("yes", wb.getRow("sunny").getValue());
        RowInteger count = (RowInteger) wb.getRow("count");
        assertEquals("0..999", count.getMinValue() + ".." + count.getMaxValue());
        RowFloat temp = (RowFloat) wb.getRow("temp");
        assertEquals("-40.0..50.0 {title}{sep}{value|tofixed|1}", temp.getMinValue() + ".." + temp.getMaxValue() + " " + temp.getFormat());
        RowGps loc = (RowGps) wb.getRow("loc");
        assertTrue(loc.isRequired() && loc.isGpsAlt() && !loc.isGpsDfm());
        assertEquals(4, ((RowDistrict) wb.getRow("area")).getLevel());
        RowSelect habitat = (RowSelect) wb.getRow("habitat");
        // The Other[?] option keeps its marker in the parsed list of values.
        assertEquals("[Forest, Grassland, Other[?]]", habitat.getValues().toString());
        assertFalse(habitat.isMulti());
        assertTrue(((RowSelect) wb.getRow("threats")).isMulti());
        assertEquals(3, ((RowSelect) wb.getRow("taxon")).getCascadeLevel());
        assertFalse(wb.getSheet(1).getRows().get(0).isReadOnly());

        ListViewItems views = wb.getViews();
        assertTrue(views.isSeq());
        assertEquals(2, views.size());
        assertEquals("loc {lat|dfm}, {long|dfm} true", views.get(1).getName() + " " + views.get(1).getFormat() + " " + views.get(1).isVisible());

        assertEquals(1, wb.getSubworkbooks().size());
        SubWorkbook specimen = wb.getSubworkbooks().get(0);
        assertEquals("specimen|Specimens|1", specimen.getName() + "|" + specimen.getTitle() + "|" + specimen.getCamera());
        assertEquals("1 2", specimen.getRow("sp_c").getTag() + " " + specimen.getRow("sp_e").getTag());
        assertEquals("{auto|qrcode|([A-Z0-9]+):1}", specimen.getRow("label").getValue());
    }

    @Test
    public void eachRowKindGetsItsControl() {
        Workbook wb = example();
        // One entry per row, in sheet then row order; the final null marks the row kind that has
        // no control class.
        Class<?>[] controls = {RowTextPanel.class, RowDatePicker.class, RowTimePicker.class, RowSwitchPanel.class,
                RowIntegerValue.class, RowFloatValue.class, RowGPSPanel.class, RowDistrictPanel.class,
                RowSingleSelect.class, RowMultiSelect.class, RowCascadeSelect.class, null};
        int i = 0;
        for (Sheet sheet : wb.getSheets()) {
            for (Row row : sheet.getRows()) {
                // The row name is the failure message, so a mismatch names the row it happened on.
                assertEquals(row.getName(), controls[i++], RowControlManager.getRowClass(row));
            }
        }
        // Fewer rows would pass the loop unnoticed and more would overrun the array, so the count
        // is checked too.
        assertEquals(controls.length, i);
    }

    @Test
    public void aBrokenTemplateGivesNullAndTheMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // Truncated JSON gives null instead of an exception, and the error reaches the user as a
        // toast.
        assertNull(WorkbookFactory.fromJson(context, "{\"workbook\": "));
        assertEquals(context.getString(R.string.error_parse_template), ShadowToast.getTextOfLatestToast());
    }
}
