/*
 * Checks three pieces of the screen's view setup under Robolectric: the list view class and its
 * adapter release, the aspect-ratio image view's attribute parsing and measuring, and the Glide
 * module picked up from the manifest. Each image-view case builds a fresh view from an attribute
 * set with a 400x200 drawable, optionally nests it under a fixed-size ancestor, and then measures
 * it with explicit specs. The Glide test clears Glide's static instance first, so it must not rely
 * on any instance built by earlier tests.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen's DetachingRecyclerView, AspectRatioImageView's attributes and measure rules, and
 * the GlideConfiguration module that Glide finds in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Short names for the spec modes passed to measure below.
     */
    private static final int EXACTLY = MeasureSpec.EXACTLY;
    private static final int UNSPECIFIED = MeasureSpec.UNSPECIFIED;

    @Test
    public void theScreensListIsADetachingRecyclerViewThatDropsItsAdapterWhenDetached() {
        AppHost host = new AppHost();
        ActivityController<Audio481743> controller = Robolectric.buildActivity(Audio481743.class).setup();
        host.settle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        // The list reference was taken before teardown, so the null adapter afterwards shows the
        // same view released it when the activity was destroyed.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewReadsItsFourAttributes() {
        // Both sides matched, inside an ancestor of 400x300 that caps the view at 0.5 of its
        // width (200) and 0.25 of its height (75): the 2:1 image fits as 150x75.
        AspectRatioImageView view = view("width|height", 0.5f, 0.25f);
        // The view lands in the inner frame, two levels below the frame with id recycler that its
        // parentId attribute names.
        insideAncestor(400, 300).addView(view);

        measure(view, 1000, EXACTLY, 1000, EXACTLY);
        assertEquals("150x75", size(view));
    }

    @Test
    public void aspectRatioImageViewMeasureRules() {
        // Width matched: the height follows the drawable's 2:1 inside the padding.
        AspectRatioImageView view = view("width", 1, 1);
        view.setPadding(10, 5, 10, 5);
        // Worked: 300 wide less 10+10 padding leaves 280, half of that is 140 for the 2:1
        // drawable, and the 5+5 padding brings the height to 150.
        measure(view, 300, EXACTLY, 0, UNSPECIFIED);
        assertEquals("300x150", size(view));

        // Height matched: the width follows.
        view = view("height", 1, 1);
        measure(view, 0, UNSPECIFIED, 100, EXACTLY);
        // No padding here, so a height of 100 at 2:1 gives a width of 200.
        assertEquals("200x100", size(view));

        // Both: the image fits inside both sides.
        view = view("width|height", 1, 1);
        measure(view, 300, EXACTLY, 300, EXACTLY);
        // The 300x300 box is wide enough for full width, and 300 at 2:1 needs only 150 of height.
        assertEquals("300x150", size(view));

        // The ancestor's cap: half of its 400x400, so at most 200x200.
        view = view("width|height", 0.5f, 0.5f);
        insideAncestor(400, 400).addView(view);
        measure(view, 300, EXACTLY, 300, EXACTLY);
        // Without the cap the result would be 300x150, as in the case above; the 200 cap on width
        // then gives 100 of height.
        assertEquals("200x100", size(view));

        // Attached to a window with no ancestor of that id: no cap.
        view = view("width|height", 0.5f, 0.5f);
        // setContentView attaches the view to a window, but that tree has no view with id
        // recycler, so nothing limits it.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, EXACTLY, 300, EXACTLY);
        assertEquals("300x150", size(view));

        // No drawable: measured as a plain ImageView.
        view = view("width|height", 1, 1);
        view.setImageDrawable(null);
        // With no drawable and an AT_MOST height, the measured height comes out 0.
        measure(view, 300, EXACTLY, 300, MeasureSpec.AT_MOST);
        assertEquals("300x0", size(view));
    }

    @Test
    public void glideReadsGlideConfigurationFromTheManifestAndDecodesArgb8888() throws Exception {
        // Glide keeps its instance in a static field, which outlives a test. Its decode format
        // has no public getter; its own default is PREFER_RGB_565.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * A view read from attributes, showing a drawable of 400x200.
     */
    private static AspectRatioImageView view(String match, float widthRatio, float heightRatio) {
        // The values are strings as in layout XML, so the view resolves the id reference, parses
        // the ratios and reads the flag names itself.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match)
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, String.valueOf(widthRatio))
                .addAttribute(R.attr.heightRatio, String.valueOf(heightRatio))
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // 400x200 is the intrinsic size behind every 2:1 result in these tests.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A frame one level inside the ancestor that the views name, which has a fixed size.
     */
    private static FrameLayout insideAncestor(int width, int height) {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out, so these layout params are the only size it
        // has for the cap.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(inner);
        return inner;
    }

    private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    private static String size(AspectRatioImageView view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
