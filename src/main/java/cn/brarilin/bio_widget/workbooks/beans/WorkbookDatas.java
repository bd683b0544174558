/*
 * Holds workbook beans plus bitmap thumbnails keyed by string, and clears or copies both together.
 */
package cn.brarilin.bio_widget.workbooks.beans;

import android.graphics.Bitmap;

import cn.brarilin.database.dao.WorkbookBeans;

import java.util.HashMap;
import java.util.Map;

public class WorkbookDatas {
    public WorkbookBeans workbookBeans = new WorkbookBeans();
    public Map<String, Bitmap> thumbnails = new HashMap<>();

    public void reset() {
        workbookBeans.reset();
        thumbnails.clear();
    }

    public void assign(WorkbookDatas wd) {
        workbookBeans.assign(wd.workbookBeans);
        // putAll merges rather than replaces, so keys present only here survive assign.
        thumbnails.putAll(wd.thumbnails);
    }
}
