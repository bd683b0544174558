/*
 * Shows a web page in an embedded browser and gives saved credentials only to the host of the
 * starting URL: they go as an Authorization header on the first load and as answers to HTTP auth
 * challenges. onCreate reads the URL and an optional title resource from the intent. It takes the
 * host and the menu_action, menu_title and menu_icon query parameters from the URL, then wires the
 * WebView to the two client fields. Page titles drive the toolbar. A non-empty menu_action adds a
 * toolbar button that calls that JavaScript function in the page. Same-host links containing
 * "activity=new&" open in a new instance of this screen.
 */
package cn.brarilin.bio_widget.webviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.HttpUtilsApache;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;

import java.util.HashMap;
import java.util.Map;

public class WebViewsActivity extends BaseActivity {
    /**
     * Id of the page-defined toolbar button; onCreateOptionsMenu adds it and onOptionsItemSelected
     * matches it.
     */
    static final int MENU_BTN_CONFIRM = 101;

    WebView webView;
    String password_e, userid;
    String jsmenu_action, jsmenu_icon, jsmenu_title;
    /**
     * Host of the starting URL, set in onCreate; isAuthHost compares against it ignoring case, and
     * while it is null no host receives credentials.
     */
    String authHost;

    WebChromeClient wvcc = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The bar is a regex metacharacter, so it is escaped. Example: "Sample list|Site 3"
            // sets title "Sample list" and subtitle "Site 3"; a title without "|" sets only the
            // title and leaves the subtitle as it was.
            String[] parts = title.split("\\|");
            setTitle(parts[0]);
            if (parts.length > 1) {
                toolbar.setSubtitle(parts[1]);
            }
        }


        @Override
        public boolean onJsAlert(WebView view,
                                 String url,
                                 String message,
                                 JsResult result) {
            // JavaScript alert() appears as a long toast instead of a dialog; cancelling the
            // result and returning true lets the page's script carry on without waiting for a
            // button press.
            Toast.makeText(WebViewsActivity.this, message, Toast.LENGTH_LONG).show();
            result.cancel();

            return true;
        }
    };

    WebViewClient wvc = new WebViewClient() {
        @Override
        public void onReceivedError (WebView view,
                                     int errorCode,
                                     String description,
                                     String failingUrl) {
            Log.e("WebView", errorCode, failingUrl, description);
            // Any load error replaces the content with the bundled asset error page.
            view.loadUrl("file:///android_asset/error.html");
        }


        @Override
        public boolean shouldOverrideUrlLoading (WebView view,
                                                 String url) {
            // A link carrying "activity=new&" on the starting host opens in a fresh
            // WebViewsActivity with titleId -1, so this page stays behind it; returning true stops
            // this WebView from loading it. Every other link loads in place.
            if (url.contains("activity=new&") && isAuthHost(Uri.parse(url).getHost())) {
                WebViewsActivity.startActivityForResult(WebViewsActivity.this, -1, url);

                return true;
            }

            return false;
        }


        @Override
        public void onReceivedHttpAuthRequest (WebView view,
                                               HttpAuthHandler handler,
                                               String host,
                                               String realm) {
            // Challenges from the starting host are answered with the stored userid and
            // password_e; challenges from any other host get the default WebViewClient handling.
            if (isAuthHost(host)) {
                handler.proceed(userid, password_e);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    };


    private boolean isAuthHost(String host) {
        return host != null && authHost != null && host.equalsIgnoreCase(authHost);
    }


    /**
     * Opens this screen for a result under StaticConst.RequestCodeWebView with the URL and a
     * string resource for the title; pass 0 or less to keep the default title. The Fragment
     * overload below does the same but routes the result back to the fragment.
     */
    public static void startActivityForResult(Activity parent, int titleId, String url) {
        Intent intent = new Intent(parent, WebViewsActivity.class);
        intent.putExtra("webviewURL", url);
        intent.putExtra("webviewTitleID", titleId);
        parent.startActivityForResult(intent, StaticConst.RequestCodeWebView);
    }


    public static void startActivityForResult(Fragment fragment, int titleId, String url) {
        Intent intent = new Intent(fragment.getContext(), WebViewsActivity.class);
        intent.putExtra("webviewURL", url);
        intent.putExtra("webviewTitleID", titleId);
        fragment.startActivityForResult(intent, StaticConst.RequestCodeWebView);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_BTN_CONFIRM:
                try {
                    // Calls the page function named by menu_action with no arguments; for example
                    // menu_action=save makes the page run save().
                    webView.loadUrl("javascript:" + jsmenu_action + "();");
                }
                catch (Exception ex) {
                    Toast.makeText(this, R.string.error_call_jserror, Toast.LENGTH_SHORT).show();
                }
                break;

            case android.R.id.home:
                // The up arrow behaves like the back key.
                onBackPressed();
                break;
        }

        // Returns true for every item, handled here or not.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The button exists only when the URL had a non-empty menu_action. menu_title replaces the
        // default confirm label, and menu_icon chooses save, edit, delete or add ignoring case.
        // Any other value, or none, falls back to the share icon.
        if (!TextUtils.isEmpty(jsmenu_action)) {
            MenuItem mBtnConfirm;
            if (jsmenu_title == null) {
                mBtnConfirm = menu.add(0, MENU_BTN_CONFIRM, 0, R.string.btn_confirm);
            } else {
                mBtnConfirm = menu.add(0, MENU_BTN_CONFIRM, 0, jsmenu_title);
            }

            int icon = android.R.drawable.ic_menu_share;
            if ("save".equalsIgnoreCase(jsmenu_icon))
                icon = android.R.drawable.ic_menu_save;
            else if ("edit".equalsIgnoreCase(jsmenu_icon))
                icon = android.R.drawable.ic_menu_edit;
            else if ("delete".equalsIgnoreCase(jsmenu_icon))
                icon = android.R.drawable.ic_menu_delete;
            else if ("add".equalsIgnoreCase(jsmenu_icon))
                icon = android.R.drawable.ic_menu_add;
            mBtnConfirm.setIcon(icon);
            mBtnConfirm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Credentials are read before the WebView is configured because both the first request's
        // header and the auth callback use them.
        userid = getSetting("userid", "");
        password_e = getSetting("password_e", "");

        Intent intent = getIntent();
        String url = intent.getStringExtra("webviewURL");
        int titleId = intent.getIntExtra("webviewTitleID", -1);

        // The -1 default, or a caller passing -1, skips this because resource ids are positive.
        if (titleId > 0)
            setTitle(getString(titleId));

        // If parsing fails, the error is only printed and authHost and the menu fields stay null,
        // so no button appears and no host gets credentials.
        try {
            Uri uri = Uri.parse(url);
            authHost = uri.getHost();
            jsmenu_action = uri.getQueryParameter("menu_action");
            jsmenu_title = uri.getQueryParameter("menu_title");
            jsmenu_icon = uri.getQueryParameter("menu_icon");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the menu action and alerts, and DOM storage for the page's own
        // scripts.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(wvcc);
        webView.setWebViewClient(wvc);
        Map<String, String> header = new HashMap<>();
        // The header goes only with this first request; later navigations get credentials only
        // through onReceivedHttpAuthRequest.
        header.put("Authorization", HttpUtilsApache.encodeBasicAuth(userid, password_e));
        webView.loadUrl(url, header);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first, and only leaves the screen once there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_web_views;
    }
}
