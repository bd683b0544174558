/*
 * Static wrappers around HttpUtilsApache for GET, form POST and multipart upload requests, each
 * returning the response body as a string. The shorter overloads pass null for hostname and
 * protocol. Every failure is printed to standard error and rethrown as a bare NetException, so
 * callers learn only that the request failed, not why.
 */
package cn.brarilin.components.utils;

import cn.brarilin.HttpUtilsApache;
import cn.brarilin.exceptions.NetException;

import java.io.File;
import java.util.Map;

public class HttpUtils {

    public static String get(String url) throws NetException {
        return get(null, null, url);
    }

    public static String get(String hostname, String protocol, String url)
            throws NetException {
        String result = null;
        try {
            result = HttpUtilsApache.performGetRequest(hostname ,protocol , url );
        } catch (Exception e) {
            System.err.println(e.toString());
            throw new NetException();
        }
        return result;
    }

    public static String post(String url,  Map<String, String> params)
            throws NetException {
        return post(null, null, url, params);
    }

    public static String post(String hostname, String protocol, String url,
            Map<String, String> params) throws NetException {
        String result = null;
        try {
            result = HttpUtilsApache.performPostRequest(hostname ,protocol , url, params );
        } catch (Exception e) {
            System.err.println(e.toString());
            throw new NetException();
        }
        return result;
    }

    /**
     * Sends params together with the files of filemap through the same POST call, using its
     * overload that takes the extra file map.
     */
    public static String uploadFile(String hostname, String protocol, String url, Map<String, String> params, Map<String, File> filemap)
            throws NetException {
        String result = null;
        try {
            result = HttpUtilsApache.performPostRequest(hostname ,protocol , url, params, filemap );
        } catch (Exception e) {
            System.err.println(e.toString());
            throw new NetException();
        }
        return result;
    }

}
