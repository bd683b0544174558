/*
 * Static helpers that send HTTP GET and POST requests with Apache HttpClient and return the
 * response body as a string. Each request builds a new client with fixed timeouts and optional
 * Basic credentials. The client has a request interceptor that asks for gzip and a response
 * interceptor that swaps a gzip body for a decompressing entity. A status of 200 returns the body
 * decoded as text. Any other status is logged and returns null for GET and "" for POST. After the
 * response is read, the client's connection manager is shut down.
 */
package cn.brarilin;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpUtilsApache {

    private final static String LOG_TAG = "HttpClient";
    private final static String Authorization = "Authorization";

    /**
     * Sets a 5 s connect timeout, a 10 s read timeout and an 8 KB socket buffer. Credentials are
     * registered only when the username is non-empty. AuthScope.ANY lets the provider answer auth
     * challenges from any host, on top of the Authorization header the callers set themselves.
     */
    private static HttpClient getHttpClient(String username, String password) {
        int timeoutConnection = 5000;
        int timeoutSocket = 10000;

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        if (!TextUtils.isEmpty(username)) {
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new
                    UsernamePasswordCredentials(username, password);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpClient.setCredentialsProvider(provider);
        }

        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                // A caller-supplied Accept-Encoding header is left untouched.
                if (!request.containsHeader("Accept-Encoding")) {
                    Log.i(LOG_TAG, "add gzip header");
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }

        });

        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    // Each element of Content-Encoding is checked. The first gzip match wraps the
                    // body and stops the loop; other encodings leave the body as it was.
                    for (HeaderElement element : encoding.getElements()) {
                        Log.i(LOG_TAG, element.getName());
                        if ("gzip".equalsIgnoreCase(element.getName())) {
                            Log.i(LOG_TAG, "Gzip content");
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }

        });
        return httpClient;
    }

    /**
     * The factory puts a GZIPInputStream over the raw body stream, so reads return inflated bytes.
     */
    static class GzipDecompressingEntity extends DecompressingEntity {
        GzipDecompressingEntity(final HttpEntity entity) {
            super(entity, new InputStreamFactory() {

                public InputStream create(final InputStream instream) throws IOException {
                    return new GZIPInputStream(instream);
                }

            });
        }
    }

    /**
     * Leaves the choice of decoder to the factory, so DecompressingEntity works for any stream
     * format.
     */
    interface InputStreamFactory {
        InputStream create(InputStream instream) throws IOException;
    }

    static class DecompressingEntity extends HttpEntityWrapper {

        private static final int BUFFER_SIZE = 2048;

        private InputStream content;
        private final InputStreamFactory inputStreamFactory;

        DecompressingEntity(final HttpEntity wrapped, final InputStreamFactory inputStreamFactory) {
            super(wrapped);
            this.inputStreamFactory = inputStreamFactory;
        }

        private InputStream getDecompressingStream() throws IOException {
            final InputStream in = this.wrappedEntity.getContent();
            return new LazyDecompressingInputStream(in, this.inputStreamFactory);
        }

        /**
         * A streaming entity can be read only once, so a single decompressing stream is cached and
         * returned on every call. A repeatable entity gets a new stream each time.
         */
        @Override
        public InputStream getContent() throws IOException {
            if (this.wrappedEntity.isStreaming()) {
                if (this.content == null) {
                    this.content = getDecompressingStream();
                }
                return this.content;
            } else {
                return getDecompressingStream();
            }
        }

        /**
         * -1 means the length is unknown, because the inflated size differs from the compressed
         * Content-Length.
         */
        @Override
        public long getContentLength() {
            return -1;
        }

        @Override
        public Header getContentEncoding() {
            return null;
        }
    }

    /**
     * Creates the decoder only on first use. GZIPInputStream reads the gzip header in its
     * constructor, so building it early would do I/O, and could fail, as soon as getContent is
     * called.
     */
    static class LazyDecompressingInputStream extends InputStream {

        private final InputStream wrappedStream;
        private final InputStreamFactory inputStreamFactory;

        private InputStream wrapperStream;

        LazyDecompressingInputStream(final InputStream wrappedStream, final InputStreamFactory inputStreamFactory) {
            this.wrappedStream = wrappedStream;
            this.inputStreamFactory = inputStreamFactory;
        }

        private void initWrapper() throws IOException {
            if (wrapperStream == null) {
                wrapperStream = this.inputStreamFactory.create(this.wrappedStream);
            }
        }

        public int read() throws IOException {
            initWrapper();
            return wrapperStream.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            initWrapper();
            return wrapperStream.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            initWrapper();
            return wrapperStream.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            initWrapper();
            return wrapperStream.skip(n);
        }

        @Override
        public int available() throws IOException {
            initWrapper();
            return wrapperStream.available();
        }

        /**
         * Closes the decoder if it was created. The underlying stream is closed in every case,
         * even when closing the decoder throws.
         */
        @Override
        public void close() throws IOException {
            try {
                if (wrapperStream != null) {
                    wrapperStream.close();
                }
            } finally {
                this.wrappedStream.close();
            }
        }

        /**
         * Marking isn't offered, since it would have to pass to a decoder that may not exist yet.
         */
        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * Builds a preemptive Basic header: for "user" and "pw" the result is "Basic " plus the Base64
     * of the UTF-8 bytes of "user:pw". NO_WRAP keeps the value on one line, as a header requires.
     * An empty username returns null, so callers set no header.
     */
    public static String encodeBasicAuth(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        try {
            return "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the body on 200 and null on any other status. IOException from execute reaches the
     * caller.
     */
    public static String performGetRequest(String username, String password, String url) throws IOException {
        String auth = encodeBasicAuth(username, password);
        String result = null;
        HttpGet request = new HttpGet(url);
        if (!TextUtils.isEmpty(auth)) request.setHeader(Authorization, auth);
        Log.i(LOG_TAG, url);
        HttpClient httpclient = getHttpClient(username, password);
        HttpResponse response = httpclient.execute(request);
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            result = getResponseString(response);
        } else {
            Log.e(LOG_TAG, status.toString());
        }
        httpclient.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Sends a multipart body; params and files are both iterated directly, so neither may be null.
     * Entries with an empty key are skipped. A file is attached only if it exists and is a regular
     * file; others are dropped without notice.
     */
    public static String performPostRequest(String username, String password, String url, Map<String, String> params, Map<String, File> files) throws IOException {
        String auth = encodeBasicAuth(username, password);
        String result = "";
        HttpPost request = new HttpPost(url);
        if (!TextUtils.isEmpty(auth)) request.setHeader(Authorization, auth);
        Log.i(LOG_TAG, url);
        List<Part> entries = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key)) continue;
            entries.add(new StringPart(key, value, HTTP.UTF_8));
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            String key = entry.getKey();
            File value = entry.getValue();
            if (TextUtils.isEmpty(key)) continue;
            if (value.exists() && value.isFile()) {
                entries.add(new FilePart(key, value));
            }
        }
        // toArray(new Part[0]) produces a Part[] of the right size for the MultipartEntity
        // constructor.
        MultipartEntity reqEntity = new MultipartEntity(entries.toArray(new Part[0]));
        request.setEntity(reqEntity);
        HttpClient httpclient = getHttpClient(username, password);
        HttpResponse response = httpclient.execute(request);
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            result = getResponseString(response);
        } else {
            Log.e(LOG_TAG, status.toString());
        }
        httpclient.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Sends a URL-encoded form. When params is null the request goes out with no body.
     */
    public static String performPostRequest(String username, String password, String url, Map<String, String> params) throws IOException {
        String auth = encodeBasicAuth(username, password);
        String result = "";
        HttpPost request = new HttpPost(url);
        if (!TextUtils.isEmpty(auth)) request.setHeader(Authorization, auth);
        Log.i(LOG_TAG, url);
        HttpEntity entity = prepareHttpEntity(params);
        if (entity != null) request.setEntity(entity);
        HttpClient httpclient = getHttpClient(username, password);
        HttpResponse response = httpclient.execute(request);
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            result = getResponseString(response);
        } else {
            Log.e(LOG_TAG, status.toString());
        }
        httpclient.getConnectionManager().shutdown();
        return result;
    }

    /**
     * For {"a":"1","b":"x y"} the form reads a=1&b=x+y in UTF-8, with pairs in the map's iteration
     * order. If the encoding is rejected, the method returns null and the request has no body.
     */
    private static HttpEntity prepareHttpEntity(Map<String, String> params) {
        if (null == params)
            return null;
        HttpEntity entity = null;
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            entity = new UrlEncodedFormEntity(form, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * EntityUtils.toString reads the whole body, through the gzip wrapper if one was set. A
     * charset in the response's Content-Type takes precedence; UTF-8 is used only when none is
     * given. Any exception is printed and null is returned.
     */
    private static String getResponseString(HttpResponse response) {
        String retsrc = null;
        if (null == response)
            return retsrc;
        final HttpEntity entity = response.getEntity();
        try {
            retsrc = EntityUtils.toString(entity, HTTP.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retsrc;
    }

}
