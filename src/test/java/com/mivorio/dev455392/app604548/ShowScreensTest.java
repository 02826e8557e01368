/*
 * Smoke run that finds the launcher activities of the app's own package, starts each through
 * Robolectric with the launcher intent, and prints its title and what its views show. The two
 * services that audio screens bind are stubbed so binding returns the binder of an in-process
 * instance. Any playlist manager a screen starts is run by hand so its broadcasts reach the screen
 * before printing. Only the number of entries is asserted; the rest is output for reading.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Starts every screen of the manifest's launcher entries as the launcher does and prints what each
 * shows: its title and the rows of its list (or the page a web screen loads).
 * README: mvn -B -q test -Dtest=ShowScreensTest
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreensTest {

    @Test
    public void startEveryLauncherScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        // Adding or removing a launcher activity changes this count.
        assertEquals(7, entries.size());
        // The audio screens bind AudioService and AudioCacheService, which run in place.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // Registered before the loop, so the first screen's bindService already resolves to these
        // instances.
        bindInPlace(context, "audio.action.START", audio.get());
        bindInPlace(context, "AudioCache.action.START", cache.get());
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup takes the activity through create, start, postCreate, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            // A screen whose playlist is expanded gets it from its playlist manager (an IntentService).
            for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    Service manager = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Service.class), next).create().get();
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    // Runs the manager's work on the test thread; the idle after it lets the
                    // screen receive the manager's broadcasts and fill its list.
                    onHandleIntent.invoke(manager, next);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // Each screen is torn down before the next starts, so its bindings and receivers do
            // not linger.
            controller.pause().stop().destroy();
        }
        // The services are destroyed only after the last screen, since every audio screen binds
        // the same instances.
        audio.destroy();
        cache.destroy();
    }

    /**
     * Maps an intent with the prefixed action and the service's class to that service's binder, so
     * a bindService call with a matching intent connects to the same instance.
     */
    private static void bindInPlace(Context context, String action, Service service) {
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev455392.app604548." + action, null, context, service.getClass()),
                new ComponentName(context, service.getClass()), service.onBind(new Intent()));
    }

    /**
     * Walks the view tree depth first: a RecyclerView prints one line per attached child instead
     * of descending, and a WebView prints the last URL it loaded.
     */
    private static void print(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Only children currently attached are printed, so rows outside the laid-out area do
            // not appear.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + text(list.getChildAt(i)).trim());
            }
        } else if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Concatenates the text of every TextView under the view in child order, each followed by " |
     * "; views with no TextView give "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
