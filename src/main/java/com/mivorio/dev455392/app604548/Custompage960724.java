/*
 * Hosts one WebView screen that loads a bundled asset page, a saved state or a configured start
 * URL, and sends links the WebView should not load itself to other apps through intents.
 * PageWebViewClient records the current page in lastUrl and the last routed link in lastLoadedUrl,
 * drives the refresh item's loading indicator through loading, and shows a retry dialog when the
 * main page fails. PageChromeClient answers geolocation prompts, parking the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult completes it. The
 * lifecycle methods forward pause and resume to the WebView, start and stop cookie syncing, and
 * keep resumed, which decides whether the error dialog may be shown.
 */
package com.mivorio.dev455392.app604548;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage960724 extends MivorioActivity
{
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * grants the web origin only when every returned result is granted.
	 */
	private final static String[] locationPermissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	private final static ParentChecker parentChecker = new ParentChecker();

	/**
	 * The value -1 marks the ad type as not yet known, and onCreate then fills it from
	 * AppInfo.getAdType.
	 */
	int adType = -1;

	private int unusedIndex = -1;
	private boolean externalSchemesEnabled = true;
	/**
	 * Set in onPageStarted for every URL except about:blank, so after an error swaps in the blank
	 * page this still names the page that Retry and the refresh item should load.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; showErrorDialog builds its dialog only while this is
	 * true, so no dialog is opened for a paused activity.
	 */
	private boolean resumed;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so the indicator
	 * still appears when the menu is inflated in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied at once and onCreate never turns on the
	 * WebView's geolocation setting.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's callback while the rationale dialog or runtime permission request is
	 * open; a new prompt overwrites it, and onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	WebView webView;

		/**
		 * Stays null until onCreateOptionsMenu runs, which is why showLoadingIndicator and
		 * onPageFinished check it before use.
		 */
		MenuItem refreshMenuItem;

		/**
		 * Looks up a public no-argument WebView method by name and calls it. It does nothing when
		 * webView is null, for example after onRenderProcessGone, and it swallows lookup, access
		 * and invocation failures so the lifecycle callback still finishes.
		 */
		private void invokeWebViewMethod(String methodName)
		{
			if (webView != null)
			{
				try
				{
					WebView.class.getMethod(methodName).invoke(webView);
				}
				catch (NoSuchMethodException e)
				{
					// nothing we can do
				}
				catch (IllegalAccessException e)
				{
					// nothing we can do
				}
				catch (InvocationTargetException e)
				{
					// nothing we can do
				}
			}
		}

		protected final void showLoadingIndicator()
		{
			if (refreshMenuItem != null)
			{
				// Expanding the refresh item's action view shows the indicator; onPageFinished
				// collapses it again.
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			}
		}

		final class PageWebViewClient extends WebViewClient
		{

			/**
			 * URL most recently routed by handleUrl, whether it was loaded here or sent to another
			 * app; the about:blank branch of handleUrl replays it.
			 */
			String lastLoadedUrl = "";

			private void showErrorDialog(final WebView view, String failingUrl)
			{
				if (lastUrl != null && lastUrl.equals(failingUrl))
				{
					// The browser's error page is replaced by a blank page; onPageStarted skips
					// about:blank, so lastUrl keeps the failed URL for Retry.
					view.loadUrl("about:blank");
					
					if (resumed && !isFinishing())
					{
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage960724.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								// Retry reads lastUrl when it is clicked, not when the dialog was
								// built.
								if (lastUrl != null)
								{
									view.loadUrl(lastUrl);
								}
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			}

			public final void onLoadResource(WebView webView, String url)
			{
			}

			/**
			 * Records the URI as lastLoadedUrl before trying, so a later about:blank can replay
			 * it. Returns true only when startActivity does not throw; any exception ends in a
			 * toast and false.
			 */
			private boolean openExternalUri(Uri uri, String scheme) {
				lastLoadedUrl = uri.toString();
				// otherwise, allow the OS to handle it
				try {
					Intent intent = IntentHelper.createIntent(uri, scheme);
					startActivity(intent);
					return true;
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
				}

				// Failed
				return false;
			}

			/**
			 * Same pattern with a plain Intent(action, uri). A fallbackResourceId of 0 suppresses
			 * the toast. The callers in handleUrl ignore the result and report the link as handled
			 * either way.
			 */
			private boolean startActivityWithFallback(String action, Uri uri, int fallbackResourceId)
			{
				lastLoadedUrl = uri.toString();
				// otherwise, allow the OS to handle it
				try
				{
					Intent intent = new Intent(action, uri);
					startActivity(intent);
					return true;
				}
				catch (Exception ex)
				{
					if (fallbackResourceId != 0)
					{
						Toast.makeText(getApplicationContext(), fallbackResourceId, Toast.LENGTH_SHORT)
								.show();
					}
				}

				// Failed
				return false;
			}

			public final void onPageFinished(WebView webView, String url)
			{
				loading = false;

				if (refreshMenuItem != null)
				{
					android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
				}

				// Flushes cookies to persistent storage after each finished page.
				CookieSyncManager.getInstance().sync();
				// When the blank error page finishes, history is cleared, so onKeyDown finds
				// nothing to go back to and the back key leaves the screen instead of returning to
				// the failed page.
				if (url.equals("about:blank"))
				{
					webView.clearHistory();
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				// Defers to the default, so no request is intercepted.
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public final void onPageStarted(WebView webView, String url, Bitmap favicon)
			{
				if (!url.equals("about:blank"))
				{
					lastUrl = url;
				}
				// Set before showLoadingIndicator so a menu inflated later during this load also
				// shows the indicator.
				loading = true;
				showLoadingIndicator();
			}

			@SuppressWarnings("deprecation")
			@Override
			public final void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl)
			{
				// Both error overloads go through showErrorDialog, so the same URL check applies
				// whichever one the system calls.
				showErrorDialog(view, failingUrl);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public final void onReceivedError(final WebView view, WebResourceRequest request,
					WebResourceError error)
			{
				// This overload is also called for subresource failures; the URL comparison in
				// showErrorDialog filters those out.
				showErrorDialog(view, request.getUrl().toString());
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
			{
				// Here webView is the activity's field. It is destroyed and nulled, and returning
				// true tells the system the crash was handled, so the app is not killed. The null
				// checks in invokeWebViewMethod, onSaveInstanceState, onKeyDown and the refresh
				// item then keep those paths working.
				if (webView != null)
				{
					webView.destroy();
					webView = null;
				}
				return true;
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
			{
				// Both shouldOverrideUrlLoading overloads go through handleUrl; true stops the
				// WebView from loading the URL, false lets it load.
				return handleUrl(webView, request.getUrl());
			}

			@SuppressWarnings("deprecation")
			public final boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// A null or empty URL is swallowed: true is returned so nothing loads, and
				// lastLoadedUrl records it.
				if (url != null && !url.equals(""))
				{
					return handleUrl(view, Uri.parse(url));
				}
				lastLoadedUrl = url;
				return true;
			}

			/**
			 * Checks run in a fixed order: app URIs first, then the fixed schemes, then the branch
			 * chosen by externalSchemesEnabled. For "mailto:x@y" the mailto branch sends an
			 * ACTION_VIEW intent and returns true even when no mail app exists, so the WebView
			 * never tries to load it.
			 */
			private boolean handleUrl(WebView webView, Uri uri)
			{
				String url = uri.toString();

				String scheme = uri.getScheme();

				// App URIs count as handled even when IntentHelper.openUri fails; the user only
				// sees a toast.
				if (UriHelper.isAppUri(uri))
				{
					if (!IntentHelper.openUri(Custompage960724.this, uri))
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = uri.toString();
					return true;
				}

				if ("tel".equals(scheme))
				{
					// The phone number is taken out of the URI, passed through UriRewriter.rewrite
					// and used for a dial intent, not an immediate call.
					String number = UriHelper.getPhoneNumber(uri);
					startActivityWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(number,
							5432), R.string.dialer_not_available);
					return true;
				}
				else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
				{
					// Handle 'sms' URL scheme
					openExternalUri(UriRewriter.rewrite(uri, 5432), scheme);
					return true;
				}
				else if ("mailto".equals(scheme))
				{
					startActivityWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri,
							5418), R.string.no_email_clients_configured);
					return true;
				}
				else if ("geo".equals(scheme))
				{
					startActivityWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418),
							R.string.no_app_found_to_open_map_location);
					return true;
				}
				else if ("market".equals(scheme))
				{
					startActivityWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri,
							5432), R.string.no_app_found_to_open_market_link);
					return true;
				}
				else if ("vnd.youtube".equals(scheme))
				{
					startActivityWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383),
							R.string.no_app_found_to_open_url);
					return true;
				}
				else
				{
					// Apart from the ones matched above, links are either sent to other apps here
					// or, in the else branch, mostly left to the WebView.
					if (externalSchemesEnabled)
					{
						String failedUrl = null;
						Uri failedUri = null;
						try
						{
							// Web URIs are loaded by the WebView itself, so false is returned.
							if (UriHelper.isWebUri(uri))
							{
								lastLoadedUrl = url;
								return false;
							}
							// Any other scheme is converted by UriRewriter.toExternalUri and
							// handed to IntentHelper.openUrl; a missing app only shows a toast,
							// and true is still returned so the WebView does not try the link.
							failedUri = UriRewriter.toExternalUri(uri);
							failedUrl = failedUri.toString();
							try
							{
								IntentHelper.openUrl(webView.getContext(), failedUrl);
							}
							catch (ActivityNotFoundException ex)
							{
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
										Toast.LENGTH_SHORT).show();
							}
							lastLoadedUrl = failedUrl;
							return true;
						}
						catch (Exception e)
						{
							// Reached when a step before or during openUrl throws something other
							// than ActivityNotFoundException. The toast shows the converted URI if
							// conversion got that far, otherwise the original one, and the method
							// returns true in every case.
							if (UriHelper.isWebUri(uri))
							{
								Toast
										.makeText(
												getApplicationContext(),
												getString(R.string.failed_to_open_url,
														UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))),
												Toast.LENGTH_SHORT).show();
							}
							else if (failedUri != null)
							{
								Toast
										.makeText(
												getApplicationContext(),
												getString(R.string.failed_to_open_url,
														UriHelper.toDisplayString(failedUri)), Toast.LENGTH_SHORT).show();
								lastLoadedUrl = failedUrl;
								return true;
							}
							else
							{
								Toast
										.makeText(
												getApplicationContext(),
												getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
												Toast.LENGTH_SHORT).show();
							}
							lastLoadedUrl = url;
							return true;
						}
					}
					else
					{
						// Requests for the bundled webkit asset folder are left to the WebView.
						if ("file:///android_asset/webkit/".equals(url))
						{
							// Let the WebView handle it
							return false;
						}
						else if ("about:blank".equalsIgnoreCase(url))
						{
							// Re-handle or reload the last URL
							Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
							// An about:blank load replays lastLoadedUrl instead: one of the listed
							// special schemes goes back through handleUrl and opens the other app
							// again, and anything else is reloaded in the WebView. True is
							// returned so the blank page itself is not shown.
							boolean special = false;
							if (lastLoadedUri != null)
							{
								scheme = lastLoadedUri.getScheme();
								if ("mivorio".equals(scheme) || "tel".equals(scheme)
										|| "mailto".equals(scheme) || "geo".equals(scheme)
										|| "market".equals(scheme) || "vnd.youtube".equals(scheme)
										|| "sms".equals(scheme) || "smsto".equals(scheme))
								{
									special = true;
								}
							}
							if (special)
							{
								handleUrl(webView, lastLoadedUri);
							}
							else
							{
								webView.loadUrl(lastLoadedUrl);
							}
						}
						else
						{
							// Let the WebView handle it
							lastLoadedUrl = url;
							return false;
						}
						return true;
					}
				}
			}
		}

		final class PageChromeClient extends WebChromeClient
		{

			public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
					long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}

			@Override
			public final void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback)
			{
				if (!geolocationEnabled)
				{
					// The third argument false means the denial is not remembered, so the next
					// request prompts again.
					callback.invoke(origin, false, false);
				}
				else if (ContextCompat.checkSelfPermission(Custompage960724.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(Custompage960724.this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Stored because the answer comes back later, from the rationale dialog or
					// from onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system asks for a rationale, a dialog is shown first: OK requests
					// the permissions, while Cancel or dismissing the dialog denies the stored
					// origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage960724.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage960724.this,
									android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final String locationPermissionRequest = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage960724.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialogInterface)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage960724.this).setMessage(locationPermissionRequest)
								.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Custompage960724.this, locationPermissions, 1);
					}
				}
				else
				{
					// Both permissions are already granted, so the origin is allowed without
					// asking and without remembering the choice.
					callback.invoke(origin, true, false);
				}
			}
		}

		public boolean onCreateOptionsMenu(Menu menu)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.webview_options_menu, menu);
			refreshMenuItem = menu.findItem(R.id.refresh);

			// The menu can be inflated after a page has started loading, so the indicator is
			// restored here.
			if (loading)
			{
				showLoadingIndicator();
			}

			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Keeps an ad type already set on this instance and asks AppInfo only when it is still
			// -1.
			if (adType == -1)
			{
				adType = AppInfo.getAdType(this);
			}

			setToolbarTitle(R.string.Custompage960724_activity_title);

			// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume
			// and onPause.
			CookieSyncManager.createInstance(this);

			webView = findViewById(R.id.webView1);
			webView.setWebChromeClient(new PageChromeClient());

			if (geolocationEnabled)
			{
				webView.getSettings().setGeolocationEnabled(true);
			}
			webView.setWebViewClient(new PageWebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLightTouchEnabled(true);

			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setDatabasePath(
					"/data/data/" + this.getPackageName() + "/databases/");
			webView.getSettings().setDomStorageEnabled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// Both calls need API 21.
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			{
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			}

			// zoomEnabled drives all four zoom and viewport settings together, while the on-screen
			// zoom buttons stay hidden, leaving pinch zoom only.
			webView.getSettings().setBuiltInZoomControls(zoomEnabled);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setSupportZoom(zoomEnabled);
			webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
			webView.getSettings().setUseWideViewPort(zoomEnabled);
			webView.setDownloadListener(new DownloadListener()
			{
				public final void onDownloadStart(final String url, final String userAgent,
						final String contentDisposition, final String mimetype, final long contentLength)
				{
					// A download is offered to any app that views its URL and MIME type; if none
					// exists, the URL goes to IntentHelper.openUrl.
					final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(Uri.parse(url), mimetype);
					try
					{
						startActivity(viewIntent);
					}
					catch (ActivityNotFoundException e)
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
				}
			});

			String pageName = null;
			Intent intent = getIntent();
			if (intent != null)
			{
				pageName = intent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
			}

			if (pageName != null && !pageName.equals(""))
			{
				webView.loadUrl("file:///android_asset/Custompage960724" + pageName);
			}
			else if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Custompage960724_webview_content));
			}

			// onDelayedAdLoad repeats this same call for the same layout and placement.
			AdHelper.loadAd(this, findViewById(R.id.contentAdLayout),
					AdConfig.Placement.CONTENT);
		}

		public void onRequestPermissionsResult(int requestCode, String[] permissions,
				int[] grantResults)
		{
			// Only the code-1 request made while a prompt is waiting is handled here; every other
			// result goes to the superclass.
			if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				boolean allGranted = true;
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0)
				{
					for (int grantResult : grantResults)
					{
						if (grantResult != PackageManager.PERMISSION_GRANTED)
						{
							allGranted = false;
							break;
						}
					}
				}
				else
				{
					allGranted = false;
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
				// Both fields are cleared after the answer so a later result cannot reuse a
				// callback that was already answered.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
			}
			else
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		public void onStart()
		{
			super.onStart();
		}

		public void onResume()
		{
			super.onResume();

			// Called by name through invokeWebViewMethod, which does nothing once the WebView has
			// been destroyed.
			invokeWebViewMethod("onResume");

			CookieSyncManager.getInstance().startSync();

			// From here on showErrorDialog may open its dialog.
			resumed = true;

		}

		public void onPause()
		{
			super.onPause();

			invokeWebViewMethod("onPause");

			CookieSyncManager.getInstance().stopSync();
			resumed = false;
		}

		protected void setContentView()
		{
			// This layout must provide webView1 and contentAdLayout, which onCreate looks up.
			setContentView(R.layout.webview_main);
		}

		public void onSaveInstanceState(Bundle bundle)
		{
			if (webView != null)
			{
				// Saves the WebView's back and forward state, which onCreate restores only when no
				// page-name extra is present.
				webView.saveState(bundle);
			}
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
			return this.getString(R.string.Custompage960724_activity_title);
		}

		public void onStop()
		{
			super.onStop();
		}

		public void onDestroy()
		{
			super.onDestroy();
		}

		public void onBackPressed()
		{
			super.onBackPressed();
		}

		@Override
		protected boolean isToolbarEnabled()
		{
			return true;
		}

		@Override
		protected boolean isDetailActivity()
		{
			return false;
		}

		@Override
		protected String getActivityTypeForAnalytics()
		{
			return "Custom Page";
		}

		@Override
		protected boolean getHandleCustomWindowColor()
		{
			return false;
		}

		@Override
		public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable()
		{
			return parentChecker.isReachable(this, "material");
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Back first steps through the WebView's history and leaves the screen only when there
			// is nothing left, such as right after the blank error page cleared it.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
			{
				webView.goBack();
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		public boolean onOptionsItemSelected(MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.refresh:
					if (webView != null)
					{
						// Loading lastUrl instead of reloading means that after an error the
						// refresh item returns to the failed page, not to the blank one; reload is
						// used only when no page has started yet.
						if (lastUrl != null)
						{
							webView.loadUrl(lastUrl);
						}
						else
						{
							webView.reload();
						}
					}
					break;

				default:
					// Items other than refresh, such as the toolbar's own actions, are passed to
					// the superclass.
					return super.onOptionsItemSelected(item);
			}

			return true;
		}

		@Override
		public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();

			// Repeats the content ad load from onCreate once the superclass reports the delayed ad
			// load.
			AdHelper.loadAd(this, findViewById(R.id.contentAdLayout),
					AdConfig.Placement.CONTENT);
		}
	}
