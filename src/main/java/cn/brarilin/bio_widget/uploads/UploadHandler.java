/*
 * Applies updates posted by the upload worker to the upload screen, on the thread whose looper it
 * was created on. In each message, arg1 selects the kind of update. For text messages, arg2
 * chooses a short toast (1) or the message label, and obj carries the string.
 */
package cn.brarilin.bio_widget.uploads;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class UploadHandler extends Handler {
    /**
     * handleMessage acts only on atMessage, atProgress and atFinished; any other arg1 value is
     * ignored.
     */
    public static final int atStart=2;
    public static final int atStop=1;
    public static final int atProgress=3;
    public static final int atFinished=4;
    public static final int atMessage=5;

    private UploadWorkbooksActivity activity;

    UploadHandler(UploadWorkbooksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == atMessage) {
            String str = (String) msg.obj;
            if (msg.arg2 == 1) {
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            } else {
                activity.txt_sync_message.setText(str);
            }
            return;
        } else if (msg.arg1 == atProgress) {
            String str = (String) msg.obj;
            activity.txt_sync_progress.setText(str);
            return;
        } else if (msg.arg1 == atFinished) {
            activity.doUploadDone();
            return;
        }
    }
}
