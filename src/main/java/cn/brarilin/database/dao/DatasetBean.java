/*
 * Plain record for one dataset, with all fields public. The creation, modification and access
 * times are set to the current time in milliseconds when the object is built, and the list can
 * hold nested datasets.
 */
package cn.brarilin.database.dao;

import cn.brarilin.field_lib.common.utils.RandomUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatasetBean {
    public byte[] icon;
    public int id;
    public String title;
    public String hash;
    public String uiconfig;
    public String pkey;
    public String remarks;
    public int ctype;
    public long ctime = Calendar.getInstance().getTime().getTime();
    public long mtime = Calendar.getInstance().getTime().getTime();
    public long atime = Calendar.getInstance().getTime().getTime();
    public int records = 0;
    public int favorite = 0;
    public String key;
    public List<DatasetBean> subDatasets = new ArrayList<>();

    public DatasetBean() {
        icon = null;
        ctype = 0;
        // Each new bean gets its own random 8-character key.
        key = RandomUtil.getRandomNumbersAndLetters(8);
    }
}
