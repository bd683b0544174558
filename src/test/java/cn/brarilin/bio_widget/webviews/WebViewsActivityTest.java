/*
 * Checks the web page screen through Robolectric's shadow WebView, which records the URLs and
 * headers it is asked to load without rendering them. The screen's WebViewClient and
 * WebChromeClient callbacks are called directly to simulate titles, links, errors and auth
 * challenges. StubServer must be running, since one test fetches the data admin page over HTTP
 * with the same header the screen sends. Pages are opened from the main screen's buttons, or
 * through open() with a "webviewURL" extra and "webviewTitleID" -1.
 */
package cn.brarilin.bio_widget.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.fielddata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

/** The data admin and user manual pages (WebView under Robolectric records what it is asked to load). */
@RunWith(RobolectricTestRunner.class)
public class WebViewsActivityTest {

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        TestHost.grantAll();
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
    }

    @Test
    public void theDataAdminPageOpensWithTheUsersBasicAuthAndItsTitle() throws Exception {
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        // The same settings-tab path as the upload tests.
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(3).performClick();
        main.findViewById(R.id.bio_user_manual).performClick();
        WebViewsActivity manual = TestHost.follow(main);
        assertEquals(GlobalConf.getUserManualUrl(), shadowOf(webView(manual)).getLastLoadedUrl());
        main.findViewById(R.id.bio_admin_all_datasets).performClick();
        WebViewsActivity page = TestHost.follow(main);
        WebView web = webView(page);
        assertEquals(page.getString(R.string.bio_admin_all_datasets), page.getTitle().toString());
        assertEquals(GlobalConf.getDataAdminUrl(), shadowOf(web).getLastLoadedUrl());
        String auth = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        // The header is Basic followed by the Base64 of "userid:token" in UTF-8.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString(
                (TestHost.USERID + ":" + TestHost.TOKEN).getBytes("UTF-8")), auth);

        // the page as the server gives it to that header
        HttpURLConnection conn = (HttpURLConnection) new URL(GlobalConf.getDataAdminUrl()).openConnection();
        conn.setRequestProperty("Authorization", auth);
        // The "\\A" delimiter makes the whole stream a single token.
        String html = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // 7 is the length of "<title>".
        String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertEquals("All datasets", toolbar.getTitle().toString());
        // The toolbar title stays the resource string, and the subtitle is the page title after
        // its first '|'.
        assertEquals(title.substring(title.indexOf('|') + 1), toolbar.getSubtitle().toString());

        // The same page's path with "index" replaced by the manual with activity=new.
        String link = GlobalConf.getDataAdminUrl().replace("index", "user_manual?activity=new&from=index");
        // The server's HTML escapes & as &amp;.
        assertTrue(html.contains("user_manual?activity=new&amp;from=index"));
        // A same-site link with activity=new is intercepted and opens a new page screen with that
        // URL and title id -1.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(link, next.getStringExtra("webviewURL"));
        assertEquals(-1, next.getIntExtra("webviewTitleID", 0));
        // The same parameter on another host is not intercepted; neither is the manual URL without
        // it.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://other.example/page?activity=new&x=1"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                GlobalConf.getUserManualUrl()));
    }

    @Test
    public void theUrlsMenuParametersGiveTheItemThatCallsThePage() throws Exception {
        // menu_action names the JavaScript function, menu_title the item's title and menu_icon its
        // icon.
        WebViewsActivity page = open(GlobalConf.getDataAdminUrl() + "?menu_action=saveForm&menu_title=Keep&menu_icon=save");
        MenuItem item = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(101);
        assertEquals("Keep", item.getTitle().toString());
        assertEquals(android.R.drawable.ic_menu_save, shadowOf(item.getIcon()).getCreatedFromResId());
        shadowOf(page).clickMenuItem(101);
        // Clicking the item calls that function through a javascript: URL.
        assertEquals("javascript:saveForm();", shadowOf(webView(page)).getLastLoadedUrl());

        page = open(GlobalConf.getDataAdminUrl() + "?menu_action=addOne");
        item = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(101);
        // Without title and icon, the item defaults to btn_confirm and the share icon.
        assertEquals(page.getString(R.string.btn_confirm), item.getTitle().toString());
        assertEquals(android.R.drawable.ic_menu_share, shadowOf(item.getIcon()).getCreatedFromResId());

        page = open(GlobalConf.getDataAdminUrl());
        // Without menu_action no item with id 101 is added.
        assertNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(101));
    }

    @Test
    public void aLoadErrorShowsTheErrorPageAndChallengesGetTheUsersCredentials() throws Exception {
        WebViewsActivity page = open(GlobalConf.getUserManualUrl());
        WebView web = webView(page);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", GlobalConf.getUserManualUrl());
        // Error code -2 swaps in the bundled error page.
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());

        final List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // A challenge from the first host gets the user's id and token; one from another host is
        // cancelled.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "data-b.example", "fielddata");
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "other.example", "fielddata");
        assertEquals(TestHost.USERID + ":" + TestHost.TOKEN, answers.get(0));
        assertEquals("cancel", answers.get(1));
    }

    private static WebViewsActivity open(String url) {
        Intent intent = new Intent().putExtra("webviewURL", url).putExtra("webviewTitleID", -1);
        WebViewsActivity page = Robolectric.buildActivity(WebViewsActivity.class, intent).setup().get();
        // Runs the loads posted during setup so the shadow has recorded them.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static WebView webView(WebViewsActivity page) {
        return page.findViewById(R.id.webview);
    }
}
