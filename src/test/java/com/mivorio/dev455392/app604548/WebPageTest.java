/*
 * Runs Custompage960724 under Robolectric and calls its WebView clients directly to check page
 * loading, menu refresh, link routing, load errors, geolocation prompts and Back handling. Every
 * test starts from the launcher entry found in the manifest. start rebuilds the activity and
 * resets the webView, shadow and client fields, so a test that calls it again works on the new
 * screen from then on. The shadow WebView only records loads, so tests read getLastLoadedUrl,
 * started intents and toasts to see what the screen did. Idling the main looper after launch,
 * dialog clicks and key presses lets posted work run before the asserts.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * The prefix under which the WebView reads the app's assets; assertAssetPage strips it to open
     * the file.
     */
    private static final String ASSETS = "file:///android_asset/";
    /**
     * A remote page that the client is told has started and finished; nothing is fetched from it.
     */
    private static final String PAGE = "https://example.com/page.html";

    private Custompage960724 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setUp already launches the screen, so a test that needs other extras calls start again.
        start(launcherIntent());
    }

    private static Intent launcherIntent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The screen must be declared in the manifest with MAIN and LAUNCHER in this package, or
        // every test fails here before any page loads.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(Custompage960724.class.getName())) {
                // Using the package and class names from the manifest entry starts the screen the
                // way the launcher would.
                return launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        throw new AssertionError("no launcher entry for Custompage960724");
    }

    private void start(Intent intent) {
        // setup runs create, start and resume and makes the activity visible; the idle then runs
        // work those steps posted, such as the first load.
        activity = Robolectric.buildActivity(Custompage960724.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = Shadow.extract(webView);
        // This is the client the screen installed; tests call its callbacks directly instead of
        // loading real pages.
        client = shadowWebView.getWebViewClient();
    }

    private void assertAssetPage(String url) throws Exception {
        assertTrue(url, url.startsWith(ASSETS));
        // open throws if the asset is missing, and reading one byte shows the file is not empty.
        InputStream page = activity.getAssets().open(url.substring(ASSETS.length()));
        assertTrue(page.read() != -1);
        page.close();
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work to the main thread; idling runs that work before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherStartLoadsTheDefaultAssetPage() throws Exception {
        String url = shadowWebView.getLastLoadedUrl();
        // With no extras, the loaded URL is the one in the string resource, and it must name a
        // real asset.
        assertEquals(activity.getString(R.string.Custompage960724_webview_content), url);
        assertAssetPage(url);
        assertEquals(activity.getString(R.string.Custompage960724_activity_title),
                activity.getSupportActionBar().getTitle());
    }

    @Test
    public void navigationPageLoadsThatAssetPage() throws Exception {
        start(launcherIntent().putExtra("com.mivorio.dev455392.app604548.NAVIGATION_PAGE", "/subpage.html"));
        // The extra's path is appended to the screen's own asset folder, so "/subpage.html"
        // becomes ASSETS plus "Custompage960724/subpage.html".
        assertEquals(ASSETS + "Custompage960724/subpage.html", shadowWebView.getLastLoadedUrl());
        assertAssetPage(shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheLastPage() {
        assertNotNull(activity.refreshMenuItem);
        // Page start turns the refresh item into an expanded ProgressBar, and page finish
        // collapses it again.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(MenuItemCompat.isActionViewExpanded(activity.refreshMenuItem));
        assertTrue(MenuItemCompat.getActionView(activity.refreshMenuItem) instanceof ProgressBar);
        client.onPageFinished(webView, PAGE);
        assertFalse(MenuItemCompat.isActionViewExpanded(activity.refreshMenuItem));

        // Refresh reloads PAGE, the page the client last reported, and not about:blank, which was
        // loaded straight into the WebView.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void externalLinksWithoutAnAppShowTheirToast() {
        // With checkActivities on, starting an intent that no activity resolves throws, which
        // sends the screen into its toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // sms has no message of its own, so it shows the general one used for any link that no app
        // opens.
        String[][] links = {
                {"mailto:someone@example.com", activity.getString(R.string.no_email_clients_configured)},
                {"tel:+15550100", activity.getString(R.string.dialer_not_available)},
                {"market://details?id=com.example", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"geo:0,0?q=Paris", activity.getString(R.string.no_app_found_to_open_map_location)},
                {"sms:+15550100", activity.getString(R.string.no_app_found_to_open_url)},
        };
        for (String[] link : links) {
            // true means the screen handled the link itself and the WebView does not load it, even
            // when the only result is a toast.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void externalLinksWithAnAppStartIt() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[] links = {"mailto:someone@example.com", "tel:+15550100", "market://details?id=com.example"};
        // tel links are dialed with ACTION_DIAL rather than viewed. Only these exact intents are
        // registered, so the screen must build the same action and data to find the app.
        Intent[] intents = {
                new Intent(Intent.ACTION_VIEW, Uri.parse(links[0])),
                new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15550100", null)),
                new Intent(Intent.ACTION_VIEW, Uri.parse(links[2])),
        };
        for (int i = 0; i < links.length; i++) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.example.other";
            app.activityInfo.name = "com.example.other.Handler";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intents[i], app);

            assertTrue(client.shouldOverrideUrlLoading(webView, links[i]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(intents[i].getAction(), started.getAction());
            assertEquals(intents[i].getData(), started.getData());
        }
        // No toast appears in this run, because every link found its app.
        assertNull(ShadowToast.getLatestToast());

        // An app link opens the app's screen with the page it names.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Custompage960724/subpage.html"));
        // The link's host names the screen class, and its path becomes the navigation extra that
        // the navigation test above shows being loaded.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Custompage960724.class.getName(), screen.getComponent().getClassName());
        assertEquals("/subpage.html", screen.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        // A link to a screen that the app does not have starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/page.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An unknown screen gives a toast naming the full link.
        assertEquals("Failed to open mivorio://NoSuchScreen/page.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksStayInThePage() {
        // false leaves web links to the WebView itself, with no intent and no toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/other.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void loadErrorOfThePageShowsTheRetryDialog() {
        // Only this client call makes PAGE the page; the WebView itself still shows the launch
        // asset, so errors can be matched against PAGE alone through this call.
        client.onPageStarted(webView, PAGE, null);
        // A failing sub-resource is not the page: no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://example.com/image.png");
        assertNull(ShadowDialog.getLatestDialog());
        // The WebView stays on the launch page, so nothing was reloaded for the sub-resource.
        assertEquals(activity.getString(R.string.Custompage960724_webview_content), shadowWebView.getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        // A page error blanks the WebView before the dialog is shown.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = latestDialog();
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Retry loads the failed page again.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void geolocationRequestsAreRefusedAtOnce() {
        final List<String> answers = new ArrayList<String>();
        // The callback records each origin and answer, so the list shows every prompt was answered
        // exactly once.
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        };
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
        // Also while the app holds the location permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", callback);
        // Both prompts are refused with allow false, so the app holding location permission makes
        // no difference.
        assertEquals("[" + PAGE + " false, https://example.org false]", answers.toString());
        // The prompts are refused without asking: no dialog appears and no runtime permission is
        // requested.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        // Two history entries give the WebView exactly one step back.
        shadowWebView.pushEntryToHistory(ASSETS + "Custompage960724/index.html");
        shadowWebView.pushEntryToHistory(ASSETS + "Custompage960724/subpage.html");
        // The first Back goes back inside the page and keeps the screen open.
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no step left, Back does not call goBack again and instead finishes the screen.
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // After the page's render process is gone, Back leaves the screen.
        start(launcherIntent());
        // The client is called with a null detail object and has to tolerate it; afterwards Back
        // only leaves the screen.
        client.onRenderProcessGone(webView, null);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both key halves are sent so that a handler on either the down or the up event sees a
        // full press; the idle then runs anything it posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }
}
