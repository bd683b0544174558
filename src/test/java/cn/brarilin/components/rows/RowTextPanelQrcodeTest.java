package cn.brarilin.components.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioSubWorkbookEditorActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.medias.WorkbookMediaTest;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.QrcodeReaderActivity;
import cn.brarilin.fielddata.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** The QR code button of a text row, the reader behind it, and the regex a row gives. */
@RunWith(RobolectricTestRunner.class)
public class RowTextPanelQrcodeTest {
    /** The value of the "label" row of the "plot" dataset's "specimen" sub-records. */
    private static final String LABEL = "{auto|qrcode|([A-Z0-9]+):1}";
    private BioMainActivity main;
    private MetaDatabase meta;
    private String plot;

    @Before
    public void setUp() throws Exception {
        main = TestHost.syncedUser();
        meta = DatabaseFactory.getMetadata(main);
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Main");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        Robolectric.setupContentProvider(WorkbookMediaTest.MediaProvider.class, MediaStore.AUTHORITY);
        plot = meta.saveWorkbook("plot", "plot", 0,
                new JSONObject().put("rowid", RandomUtil.getRandomNumbersAndLetters(8)).put("p_rowid", ""));
    }

    @Test
    public void aScannedCodeFillsTheRowThroughItsRegex() throws Exception {
        assertEquals("K123", scanned(LABEL, "sp. K123"));
    }

    @Test
    public void theRowTakesTheWholeTextWithoutARegexOrAMatchAndTheLastGroupAtMost() throws Exception {
        assertEquals("No. K123", scanned("{auto|qrcode}", "No. K123"));
        assertEquals("sp. k", scanned(LABEL, "sp. k"));
        assertEquals("123", scanned("{auto|qrcode|([A-Z]+)-([0-9]+):5}", "K-123"));
    }

    @Test
    public void aPictureWithoutACodeSaysSoAndCancels() throws Exception {
        ActivityController<BioSubWorkbookEditorActivity> editor = specimen(LABEL);
        row(editor.get().getWindow().getDecorView()).findViewById(R.id.row_button).performClick();
        Intent scan = shadowOf(editor.get()).getNextStartedActivity();
        QrcodeReaderActivity reader = Robolectric.buildActivity(QrcodeReaderActivity.class, scan).setup().get();
        Intent camera = shadowOf(reader).getNextStartedActivity();
        picture(camera, null);
        shadowOf(reader).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(reader.getString(R.string.qr_err_no_code), ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
    }

    /**
     * Opens a new specimen of the saved plot with the label row's value given, scans a code
     * holding the text through the row's button, and returns the row's text.
     */
    private String scanned(String label, String text) throws Exception {
        ActivityController<BioSubWorkbookEditorActivity> editor = specimen(label);
        View row = row(editor.get().getWindow().getDecorView());
        View button = row.findViewById(R.id.row_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent scan = shadowOf(editor.get()).getNextStartedActivity();
        editor.pause();
        QrcodeReaderActivity reader = Robolectric.buildActivity(QrcodeReaderActivity.class, scan).setup().get();
        Intent camera = shadowOf(reader).getNextStartedActivity();
        picture(camera, text);
        shadowOf(reader).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(reader.isFinishing());
        shadowOf(editor.get()).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        editor.resume();
        TestHost.waitFor(() -> true);
        return ((TextView) row.findViewById(R.id.row_value)).getText().toString();
    }

    private ActivityController<BioSubWorkbookEditorActivity> specimen(String label) throws Exception {
        String uiconfig = meta.getDataset("plot").uiconfig;
        assertTrue(uiconfig.contains(LABEL));
        SubWorkbook specimen = WorkbookFactory.fromJson(main, uiconfig.replace(LABEL, label)).getSubworkbooks().get(0);
        BioSubWorkbookEditorActivity.startActivityForResult(main, 1007, RandomUtil.getRandomNumbersAndLetters(8),
                "plot", specimen, plot, null);
        return Robolectric.buildActivity(BioSubWorkbookEditorActivity.class, shadowOf(main).getNextStartedActivity())
                .setup();
    }

    /** The "Label" row. */
    private static View row(View view) {
        if (view.getId() == R.id.row_title && ((TextView) view).getText().toString().startsWith("Label"))
            return (View) view.getParent();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i));
            if (row != null) return row;
        }
        return null;
    }

    /** What the camera app writes: a picture of a QR code holding the text, or of none. */
    private static void picture(Intent camera, String text) throws Exception {
        int size = 240;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++)
                    if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
        }
        try (OutputStream out = new FileOutputStream(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}
