/*
 * Picks the server base address, update tag and launcher icon from a static app key, so one build
 * can serve either of two projects. setAppKey must run before any URL getter, because every
 * endpoint string is built on demand by appending a path to getContextUrl(). Key matching ignores
 * case and only "iozs" selects the iozs address, tag and icon; any other key, including null, gets
 * the biod ones. The package name is stored and returned but none of the shown getters read it.
 */
package cn.brarilin.constances;

import cn.brarilin.fielddata.R;

/**
 * 全局配置常量
 * 两个项目组打包需要区分，根据 appKey 选择对应的服务地址
 */


public class GlobalConf {


    /**
     * Static and mutable: it is written only through setPackageName and is null until that runs.
     */
    private static String packageName;
    /**
     * Read by every getter below; while it is null, isBiod and isIozs both return false and the
     * URLs fall back to biod.
     */
    private static String appKey;

    static final String BIOD = "biod";
    static final String IOZS = "iozs";

    public static boolean isBiod() {
        if (BIOD.equalsIgnoreCase(getAppKey())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isIozs() {
        if (IOZS.equalsIgnoreCase(getAppKey())) {
            return true;
        } else {
            return false;
        }
    }

    static String url_context_iozs = "http://data-i.example/iozs/app";
    static String url_context_biod = "http://data-b.example/biod/app";

    /**
     * Calling equalsIgnoreCase on the constant means a null app key cannot throw here. A key such
     * as "IozS" selects iozs, while an unknown key like "test" selects biod even though isBiod()
     * returns false for it.
     */
    static String getContextUrl() {
        if (IOZS.equalsIgnoreCase(getAppKey())) {
            return GlobalConf.url_context_iozs;
        } else {
            return GlobalConf.url_context_biod;
        }
    }

    /**
     * Follows the same rule as getContextUrl, so the tag and the base URL always name the same
     * project.
     */
    static String getContextTag() {
        if (IOZS.equalsIgnoreCase(getAppKey())) {
            return IOZS;
        } else {
            return BIOD;
        }
    }

    //得调接口，两个项目组都使用它
    public static String getDataAdminUrl() {
        return getContextUrl() + "/app_intf/index";
    }

    public static String getUserGroupsUrl() {
        return getContextUrl() + "/app_intf/user_groups";
    }

    public static String getUserJoinsUrl() {
        return getContextUrl() + "/app_intf/user_joins";
    }

    public static String getUserManualUrl() {
        return getContextUrl() + "/app_intf/user_manual";
    }

    /**
     * The query ends with "resid=" so callers append the resource id directly, for example "42"
     * gives ".../download.res?resid=42".
     */
    public static String getResourceUrl() {
        return getContextUrl() + "/download.res?resid=";
    }

    public static int getLauncherIcon() {
        if (IOZS.equalsIgnoreCase(getAppKey())) {
            return R.mipmap.ic_launcher_iozs;
        } else {
            return R.mipmap.ic_launcher_biod;
        }
    }

    public static String getSignInUrl() {
        return getContextUrl() + "/accounts/validate";
    }

    public static String getSignUpUrl() {
        return getContextUrl() + "/accounts/sign_up";
    }

    public static String getResetPasswordUrl() {
        return getContextUrl() + "/accounts/reset_password";
    }

    public static String getChangePasswordUrl() {
        return getContextUrl() + "/accounts/change_password";
    }

    public static String getSyncUserDatasetsJsonUrl() {
        return getContextUrl() + "/datasets/sync_user_datasets_json";
    }

    public static String getSyncSysDatasetsJsonUrl() {
        return getContextUrl() + "/datasets/sync_sys_datasets_json";
    }

    public static String getSyncUserDatasetsAddUrl() {
        return getContextUrl() + "/datasets/sync_user_datasets_add";
    }

    public static String getSyncUpWorkbooksUrl() {
        return getContextUrl() + "/datasets/sync_up_workbooks";
    }

    public static String getSyncUpTracePathUrl() {
        return getContextUrl() + "/datasets/sync_up_traces";
    }

    public static String getSyncChkWorkbookFilesUrl() {
        return getContextUrl() + "/datasets/sync_chk_workbook_files";
    }

    public static String getSyncUpWorkbookFileUrl() {
        return getContextUrl() + "/datasets/sync_up_workbook_file";
    }

    /**
     * With app key "IOZS" this yields the iozs base address followed by "/update?who=iozs"; with a
     * null key it yields the biod address and "who=biod".
     */
    public static String getUpdateUrl() {
        String query = "/update?who=" + getContextTag();
        return getContextUrl() + query;
    }
    public static int NOTIFY_ID_UPLOAD = 1990;
    public static int NOTIFY_ID_TRACE = 1992;


    public static String getPackageName() {
        return packageName;
    }

    public static void setPackageName(String packageName) {
        GlobalConf.packageName = packageName;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        GlobalConf.appKey = appKey;
    }
}
