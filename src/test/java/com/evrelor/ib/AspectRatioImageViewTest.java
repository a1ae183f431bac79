/*
 * Tests of AspectRatioImageView's measuring with a 200 x 100 drawable, so every expected size
 * follows from a 2:1 ratio. Each view is built from an attribute set, measured with exact specs,
 * and checked against the width, height or both that its mode derives. The remaining cases cover
 * the cap taken from a target ancestor and the fallback when there is no intrinsic size.
 */
package com.evrelor.ib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view made from layout attributes, showing a 200 x 100 image. */
    private static AspectRatioImageView view(String mode, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.measureMode, mode);
        if (widthRatio != null) {
            // The ratio cap needs a target, named here by the id of a window's content frame.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.targetViewId, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresFromTheDrawablesRatio() {
        // Width mode keeps the width of 300 and derives a height of 300 * 100 / 200 = 150. Height
        // mode keeps the height of 200 and derives a width of 200 * 200 / 100 = 400. Both mode
        // fits the image into 300 x 300, giving 300 x 150.
        assertEquals(150, measure(view("width", null), 300, 300)[1]);
        assertEquals(400, measure(view("height", null), 500, 200)[0]);
        int[] both = measure(view("both", null), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void isCappedByAFractionOfTheTargetAncestor() {
        AspectRatioImageView view = view("both", "0.5");
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(android.R.id.content);
        // With a 400 x 400 target and a ratio of 0.5, the width is capped at 200, and the 2:1
        // ratio then gives a height of 100.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        target.addView(view);
        int[] size = measure(view, 300, 300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }

    @Test
    public void appliesNoCapWhenNoAncestorOfTheWindowIsTheTarget() {
        AspectRatioImageView view = view("both", "0.5");
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        root.addView(view);
        // No ancestor in this window carries the target id, so only the 2:1 fit applies, giving
        // 300 x 150.
        Robolectric.setupActivity(Activity.class).getWindowManager().addView(root, new WindowManager.LayoutParams());
        int[] size = measure(view, 300, 300);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void keepsTheIncomingSizeWithoutAnIntrinsicSizeOrADrawable() {
        AspectRatioImageView view = view("both", null);
        // A ColorDrawable reports no intrinsic size, so the incoming height of 250 is kept; a null
        // drawable gives the same result.
        view.setImageDrawable(new ColorDrawable(0xff00ff00));
        assertEquals(250, measure(view, 300, 250)[1]);
        view.setImageDrawable(null);
        assertEquals(250, measure(view, 300, 250)[1]);
    }
}
