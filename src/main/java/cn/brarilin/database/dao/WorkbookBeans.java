/*
 * Collects workbook records page by page and turns a single record into JSON. Later pages are
 * merged with assign, which keeps the total from the first merge. has_more then compares the
 * number of collected items with that total.
 */
package cn.brarilin.database.dao;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkbookBeans {

	public static class WorkbookBean {
		public String id;
		public String pid;
		public String did;
		public String wid;
		public int level;
		public String value;
		public byte[] icon;
		public long ctime = Calendar.getInstance().getTime().getTime();
		public long mtime = Calendar.getInstance().getTime().getTime();
		public long atime = Calendar.getInstance().getTime().getTime();
		public int uploaded;
		public int deleted;
		public int camCount;
		public int movCount;
		public int voiCount;
		public JSONObject toJson() throws JSONException {
			JSONObject jsobj = new JSONObject();
			jsobj.put("id", id);
			jsobj.put("pid", pid);
			jsobj.put("did", did);
			jsobj.put("wid", wid);
			jsobj.put("level", level);
			// value must hold the text of a JSON object, or the JSONObject constructor throws
			// JSONException. The icon bytes are never written; the key always gets an empty
			// string.
			jsobj.put("value", new JSONObject(value));
			jsobj.put("icon", "");
			jsobj.put("camCount", camCount);
			jsobj.put("movCount", movCount);
			jsobj.put("voiCount", voiCount);
			jsobj.put("ctime", ctime);
			jsobj.put("mtime", mtime);
			jsobj.put("atime", atime);
			return jsobj;
		}
	}
	
	public static int PageSize = 15;
	public int total;
	public ArrayList<WorkbookBean> items;

	public WorkbookBeans() {
		// -1 means the total is not known yet, and has_more treats that as more to load.
		total = -1;
		items = new ArrayList<WorkbookBean>();
	}
	
	public void add(WorkbookBean bean) {
		items.add(bean);
	}
	
	public void reset() {
		total = -1;
		items.clear();
	}
	
	public boolean is_empty() {
		return total <= 0;
	}
	
	public void assign(WorkbookBeans beans) {
		// Only the first merge sets total. For example, -1 becomes 40, and later pages leave it at
		// 40.
		if (total == -1) {
			total = beans.total;
		}
		items.addAll(beans.items);
	}
	
	public boolean has_more() {
		if (total == -1) {
			return true;
		} else if (total == 0) {
			return false;
		} else {
			return items.size() != total;
		}
	}
}
