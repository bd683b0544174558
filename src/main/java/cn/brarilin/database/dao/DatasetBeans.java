/*
 * A list of dataset beans, with a random 8-character guid for each instance.
 */
package cn.brarilin.database.dao;

import cn.brarilin.field_lib.common.utils.RandomUtil;

import java.util.ArrayList;

public class DatasetBeans extends ArrayList<DatasetBean> {
    public String guid = RandomUtil.getRandomNumbersAndLetters(8);
}
