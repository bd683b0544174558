package cn.brarilin.fielddata;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.constances.StaticConst;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Collections;

/**
 * Reads a QR code for a text row: takes a picture with the camera app and decodes it with
 * zxing. RESULT_OK carries control_id as passed and qrcode_data, the decoded text. A picture
 * without a code shows a toast; it and a cancelled camera give RESULT_CANCELED.
 */
public class QrcodeReaderActivity extends BaseActivity {
    private String control_id;
    /**
     * The camera writes here; the file is removed after each decode.
     */
    private File pictureFile;

    public static void startActivityForResult(Fragment fragment, int req, String control_id) {
        Intent intent = new Intent(fragment.getContext(), QrcodeReaderActivity.class);
        intent.putExtra(StaticConst.CONTROL_ID, control_id);
        fragment.startActivityForResult(intent, req);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_qrcode_reader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        control_id = getIntent().getStringExtra(StaticConst.CONTROL_ID);
        File dir = getExternalCacheDir();
        pictureFile = new File(dir != null ? dir : getCacheDir(), "qrcode.jpg");
        // After a restore the camera is already running (or done): its result comes back here.
        if (savedInstanceState == null) doTakePicture();
    }

    private void doTakePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.wp_error_open_camera, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(intent, pictureFile));
        startActivityForResult(intent, StaticConst.RequestCodeImageTake);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != StaticConst.RequestCodeImageTake) return;
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        String text = decode(pictureFile);
        //noinspection ResultOfMethodCallIgnored
        pictureFile.delete();
        if (text != null) {
            Intent result = new Intent();
            result.putExtra(StaticConst.CONTROL_ID, control_id);
            result.putExtra(StaticConst.QRCODE_DATA, text);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        Toast.makeText(this, R.string.qr_err_no_code, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Returns the text of the QR code in the picture, or null when the picture cannot be read or
     * holds no readable code. Large pictures are scaled down to at most 2048 pixels a side.
     */
    private static String decode(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 2048)
            opts.inSampleSize *= 2;
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        try {
            return new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
