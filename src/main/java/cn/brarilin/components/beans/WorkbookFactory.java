/*
 * Parses workbook templates through JsonFactory and caches each result under the hex SHA-1 of the
 * text, so identical text returns the same shared Workbook instance.
 */
package cn.brarilin.components.beans;

import android.content.Context;
import android.widget.Toast;

import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.field_lib.common.utils.HexUtil;
import cn.brarilin.field_lib.common.utils.SHA1Util;
import cn.brarilin.fielddata.R;

public class WorkbookFactory {
	public static Workbook fromJson(Context ctx, String content) {
		String workbook_key = HexUtil.encodeHexStr(SHA1Util.sha1(content));
		if (DataCaches.cached_workbooks.containsKey(workbook_key)) {
			return DataCaches.cached_workbooks.get(workbook_key);
		} else {
			try {
				Workbook workbook = JsonFactory.fromJson(content);
				DataCaches.cached_workbooks.put(workbook_key, workbook);
				return workbook;
			} catch (Exception e) {
				e.printStackTrace();
				if (ctx != null)
					Toast.makeText(ctx, R.string.error_parse_template, Toast.LENGTH_SHORT).show();
				return null;
			}
		}
	}
}
