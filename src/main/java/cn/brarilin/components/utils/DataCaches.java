/*
 * Process-wide static caches of species queries, workbooks, thumbnails and database beans, each
 * held in a FixedLinkedHashMap built with its own size argument. Single-level maps are keyed by a
 * uuid or keyword. cached_sqldatas adds a second level: an outer key names a table, either
 * db_datasets or a dataset uuid, and the inner map holds mixed beans as Object that are cast back
 * on read. reset empties every map, and the remove methods drop a whole inner table map.
 */
package cn.brarilin.components.utils;

import android.graphics.Bitmap;

import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.database.SpeciesDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.survey.FixedLinkedHashMap;

import java.util.List;

public class DataCaches {

    /**
     * Outer key in cached_sqldatas for the dataset table. It is public and non-final, so the key
     * used is whatever value it holds at each call.
     */
    public static String db_datasets = "db_datasets";

    public static FixedLinkedHashMap<String, List<SpeciesDatabase.Species>> cached_species_query = new FixedLinkedHashMap<>(256);
    public static FixedLinkedHashMap<String, Boolean> cached_workbook_exists = new FixedLinkedHashMap<>(128);
    public static FixedLinkedHashMap<String, Bitmap> cached_thumbnails = new FixedLinkedHashMap<>(128);
    public static FixedLinkedHashMap<String, Workbook> cached_workbooks = new FixedLinkedHashMap<>(1024);
    public static FixedLinkedHashMap<String, SubWorkbook> cached_subworkbooks = new FixedLinkedHashMap<>(1024);
    public static FixedLinkedHashMap<String, WorkbookBeans.WorkbookBean> cached_workbookBeans = new FixedLinkedHashMap<>(1024);
    /**
     * Inner values are stored as Object, so a key must be read with the getter of the type stored
     * under it. setDatasetBean and setDatasetBeans share the db_datasets map, and the two-argument
     * workbook setters share each dataset's map. Reading one type under a key written with the
     * other throws ClassCastException.
     */
    private static FixedLinkedHashMap<String, FixedLinkedHashMap<String, Object>> cached_sqldatas = new FixedLinkedHashMap<>(32);

    public static void reset() {
        cached_workbook_exists.clear();
        cached_workbooks.clear();
        cached_subworkbooks.clear();
        cached_thumbnails.clear();
        cached_workbookBeans.clear();
        cached_sqldatas.clear();
        cached_species_query.clear();
    }

    /**
     * Null means either no entry or a cached null list. containsKey alone would tell them apart.
     */
    public static List<SpeciesDatabase.Species> getFilterSpecies(String keyword) {
        if (cached_species_query.containsKey(keyword))
            return cached_species_query.get(keyword);
        return null;
    }

    public static void setFilterSpecies(String keyword, List<SpeciesDatabase.Species> list) {
        cached_species_query.put(keyword, list);
    }

    public static Workbook getWorkbook(String workbook_uuid) {
        if (cached_workbooks.containsKey(workbook_uuid))
            return cached_workbooks.get(workbook_uuid);
        return null;
    }

    public static SubWorkbook getSubWorkbook(String subWorkbook_uuid) {
        if (cached_subworkbooks.containsKey(subWorkbook_uuid))
            return cached_subworkbooks.get(subWorkbook_uuid);
        return null;
    }

    public static void setSubWorkbook(String subWorkbook_uuid, SubWorkbook subworkbook) {
        cached_subworkbooks.put(subWorkbook_uuid, subworkbook);
    }

    public static void setWorkbook(String workbook_uuid, Workbook workbook) {
        cached_workbooks.put(workbook_uuid, workbook);
    }

    /**
     * Reads the flat cached_workbookBeans map. It is separate from the per-dataset overload below,
     * so a bean set through one is not seen by the other.
     */
    public static WorkbookBeans.WorkbookBean getWorkbookBean(String workbook_uuid) {
        if (cached_workbookBeans.containsKey(workbook_uuid))
            return cached_workbookBeans.get(workbook_uuid);
        return null;
    }

    public static void setWorkbookBean(String workbook_uuid, WorkbookBeans.WorkbookBean workbookBean) {
        cached_workbookBeans.put(workbook_uuid, workbookBean);
    }

    /**
     * Drops every bean cached under this dataset's table, not single workbooks.
     */
    public static void removeWorkbooks(String dataset_uuid) {
        Log.d(DataCaches.class.getSimpleName(), "remove caches", dataset_uuid);
        cached_sqldatas.remove(dataset_uuid);
    }

    public static void removeDatasets() {
        Log.d(DataCaches.class.getSimpleName(), "remove caches", db_datasets);
        cached_sqldatas.remove(db_datasets);
    }

    /**
     * Stores under db_datasets keyed by the dataset uuid. getDatasetBean reads it back.
     */
    public static void setDatasetBean(String dataset_uuid, DatasetBean datasetBean) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(db_datasets);
        cached_table_datas.put(dataset_uuid, datasetBean);
    }

    public static DatasetBean getDatasetBean(String dataset_uuid) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(db_datasets);
        if (cached_table_datas.containsKey(dataset_uuid)) {
            DatasetBean bean = (DatasetBean) cached_table_datas.get(dataset_uuid);
            Log.d(DataCaches.class.getSimpleName(), "get data from caches", db_datasets, dataset_uuid);
            return bean;
        }
        return null;
    }

    public static WorkbookBeans.WorkbookBean getWorkbookBean(String dataset_uuid, String workbook_uuid) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(dataset_uuid);
        if (cached_table_datas.containsKey(workbook_uuid)) {
            WorkbookBeans.WorkbookBean bean = (WorkbookBeans.WorkbookBean) cached_table_datas.get(workbook_uuid);
            Log.d(DataCaches.class.getSimpleName(), "get data from caches", dataset_uuid, workbook_uuid);
            return bean;
        }
        return null;
    }

    public static void setWorkbookBean(String dataset_uuid, String workbook_uuid, WorkbookBeans.WorkbookBean workbookBean) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(dataset_uuid);
        cached_table_datas.put(workbook_uuid, workbookBean);
    }

    /**
     * Looked up in the db_datasets map, which is where setDatasetBeans stores it, keyed here by
     * table_name.
     */
    public static DatasetBeans getDatasetBeans(String table_name) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(db_datasets);
        if (cached_table_datas.containsKey(table_name)) {
            DatasetBeans beans = (DatasetBeans) cached_table_datas.get(table_name);
            Log.d(DataCaches.class.getSimpleName(), "get data from caches", db_datasets, table_name);
            return beans;
        }
        return null;
    }

    public static void setDatasetBeans(String dataset_uuid, DatasetBeans dataBeans) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(db_datasets);
        cached_table_datas.put(dataset_uuid, dataBeans);
    }

    public static WorkbookBeans getWorkbookBeans(String dataset_uuid, String workbook_uuid) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(dataset_uuid);
        if (cached_table_datas.containsKey(workbook_uuid)) {
            WorkbookBeans beans = (WorkbookBeans) cached_table_datas.get(workbook_uuid);
            Log.d(DataCaches.class.getSimpleName(), "get data from caches", dataset_uuid, workbook_uuid);
            return beans;
        }
        return null;
    }

    public static void setWorkbookBeans(String dataset_uuid, String workbook_uuid, WorkbookBeans dataBeans) {
        FixedLinkedHashMap<String, Object> cached_table_datas = getCachedTableDatas(dataset_uuid);
        cached_table_datas.put(workbook_uuid, dataBeans);
    }

    // Returns the per-table cache, creating it on first use
    private static FixedLinkedHashMap<String, Object> getCachedTableDatas(String table_name) {
        if (cached_sqldatas.containsKey(table_name)) {
            return cached_sqldatas.get(table_name);
        }
        FixedLinkedHashMap<String, Object> results = new FixedLinkedHashMap<>(256);
        cached_sqldatas.put(table_name, results);
        return results;
    }
}
