/*
 * Measures and draws the app's custom views directly, outside any screen, and checks Glide's
 * setup. imageView builds an AspectRatioImageView from a hand-made attribute set over a 2:1
 * drawable, so every size asserted below follows from that ratio, the adjust flags and the measure
 * specs given. The texture-limit test reads static fields of TextureLimits. The RecyclerView test
 * needs a real activity window, and the Glide test uses the application context.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView inflated from the attributes, showing a 200x100 drawable. */
    private AspectRatioImageView imageView(String adjust, String parentId, String widthRatio) {
        // The three attributes feed the view directly: adjust is a flag set, parentId is a view id
        // reference ("@null" where no ancestor is named) and widthRatio is a float.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 200 by 100 gives a width to height ratio of 2:1, which every measure test below relies
        // on.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheOther() {
        AspectRatioImageView byWidth = imageView("heightFromWidth", "@null", "1");
        // Only the width is fixed here; with the height unspecified the view derives it as 300 x
        // 100 / 200 = 150.
        byWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("widthFromHeight", "@null", "1");
        // The reverse case: a height of 300 gives a width of 300 x 200 / 100 = 600.
        byHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(300));
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsInsideItsRatioOfTheNamedAncestor() {
        // Both flags: the drawable fits inside min(300, 0.5 x 400) by 300.
        AspectRatioImageView view = imageView("heightFromWidth|widthFromHeight", "@android:id/content", "0.5");
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so the 400 that the cap uses can come only
        // from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        // The middle layout has no matching id, so the search must walk past the direct parent to
        // find the named ancestor.
        ancestor.addView(middle);
        middle.addView(view);
        view.measure(exactly(300), exactly(300));
        // A 2:1 drawable inside 200 by 300 is limited by the width, which gives 200 by 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window without that ancestor the search ends at the window's root: no cap.
        AspectRatioImageView unmatched = imageView("heightFromWidth|widthFromHeight", "@android:id/button1", "0.5");
        // setContentView puts the view under the window's root views, and none of them carries the
        // id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        unmatched.measure(exactly(300), exactly(300));
        // With no cap, 2:1 inside 300 by 300 gives 300 by 150.
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    /** A hardware-accelerated canvas reporting the given maximum bitmap size. */
    private static Canvas acceleratedCanvas(final int maxWidth, final int maxHeight) {
        // The bitmap only gives the canvas a target; the overrides make the canvas report hardware
        // acceleration and the given limits.
        return new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return maxWidth; }
            @Override public int getMaximumBitmapHeight() { return maxHeight; }
        };
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnItsFirstDrawOnly() {
        FrameLayout parent = new FrameLayout(context);
        parent.addView(new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build()));
        // Measuring and laying out the parent gives the child a size, so that draw reaches it.
        parent.measure(exactly(50), exactly(50));
        parent.layout(0, 0, 50, 50);

        parent.draw(acceleratedCanvas(4096, 2048));
        // The first accelerated draw stores the canvas limits in the static TextureLimits fields.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);

        // A second draw with smaller limits leaves the stored values unchanged, so only the first
        // draw is recorded.
        parent.draw(acceleratedCanvas(16, 8));
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // An empty adapter is enough here; ViewHolder is abstract, hence the anonymous subclass.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 0; }
        });
        // The list is attached through the activity's content view, and the adapter stays set
        // while the list is attached.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideReadsTheManifestModuleAndDecodesArgb8888() throws Exception {
        // Glide.get builds its singleton on the first call, applying the module declared in the
        // manifest.
        Glide glide = Glide.get(context);
        // Glide 3.7.0 keeps the decode format behind a package-private getter.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lets the test call the getter from outside Glide's package.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
