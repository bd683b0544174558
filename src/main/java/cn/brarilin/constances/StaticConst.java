/*
 * Shared string keys and int codes used across the app. The string values are all distinct, and
 * the request codes are fixed offsets from one base value.
 */
package cn.brarilin.constances;

public class StaticConst {

    /**
     * Key values are compared as exact strings, so changing one breaks reading any value that was
     * stored under the old spelling.
     */
    public static final String USERID = "userid";
    public static final String USERID_0 = "userid_0";
    public static final String USERDATA = "userdata";
    public static final String SESSION_ID = "sessionId";
    public static final String UUID = "uid";
    public static final String LAST_COUNTY_CODE = "county_code";
    public static final String LAST_COUNTY_TITLE = "county_title";
    public static final String WORKBOOK_BEAN_PID = "workbookBeanPid";
    public static final String WORKBOOK_BEAN_ID = "workbookBeanId";
    public static final String WORKBOOK_BEAN_NEW = "workbookBeanNew";
    public static final String WORKBOOK_IDS = "workbookIds";
    public static final String WEBVIEW_URL = "webviewURL";
    public static final String WEBVIEW_TITLEID = "webviewTitleID";

    public static final String PASSWORD_E = "password_e";
    public static final String FOR_RESULT = "forResult";

    public static final String KINGDOM_ID = "kingdom_id";
    public static final String CONTROL_ID = "control_id";
    public static final String SHOW_ALL = "showAll";

    public static final String LOC_MESSAGE = "loc_message";
    public static final String LOC_RESULT = "loc_result";
    public static final String QUERY_SPECIES_C = "q_species_c";
    public static final String QUERY_SPECIES_E = "q_species_e";
    public static final String DATASET_ID = "datasetId";
    public static final String PATH_KEY = "path_key";
    public static final String QRCODE_DATA = "qrcode_data";

    /**
     * Plain int codes that are matched by value. MSG_UPDATE_TITLE and MSG_SAVE_EDITOR_DATA share
     * the value 1.
     */
    public static final int MSG_UPDATE_TITLE = 1;
    public static final int MSG_SAVE_EDITOR_DATA = 1;
    public static final int MSG_UPDATE_HOMEUP = 2;

    /**
     * Each request code is this base plus an offset; RequestCodeMyRecords is 1000 + 12 = 1012. No
     * constant here uses 1010 or 1011, and all codes fall between 1000 and 1019.
     */
    private static final int RequestCodeBase = 1000;
    /**
     * Offset 0, so this code equals the base value 1000.
     */
    public static final int RequestCodeTestit = RequestCodeBase;
    public static final int RequestCodeSettings = RequestCodeBase + 1;
    public static final int RequestCodeSyncDatasets = RequestCodeBase + 2;
    public static final int RequestCodeWorkbooks = RequestCodeBase + 3;
    public static final int RequestCodeVoices = RequestCodeBase + 4;
    public static final int RequestCodePhotos = RequestCodeBase + 5;
    public static final int RequestCodeSubWorkbooks = RequestCodeBase + 6;
    public static final int RequestCodeWorkbookEditor = RequestCodeBase + 7;
    public static final int RequestCodeMapSamples = RequestCodeBase + 8;
    public static final int RequestCodeVideos = RequestCodeBase + 9;
    public static final int RequestCodeMyRecords = RequestCodeBase + 12;
    public static final int RequestCodeImageTake = RequestCodeBase + 13;
    public static final int RequestCodeVideoCapture = RequestCodeBase + 14;
    public static final int RequestCodeMyTrace = RequestCodeBase + 15;
    public static final int RequestCodeUserInfo = RequestCodeBase + 16;
    public static final int RequestCodeWebView = RequestCodeBase + 17;
    public static final int RequestCodeUploadView = RequestCodeBase + 18;
    /**
     * Highest offset in use; a new code should take an unused offset so that two results are not
     * confused.
     */
    public static final int RequestCodeGallery = RequestCodeBase + 19;
}
