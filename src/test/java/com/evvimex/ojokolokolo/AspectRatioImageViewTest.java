/*
 * Measures an AspectRatioImageView built from attributes, in width mode with a 0.5 ratio of the
 * content view, and checks the height that follows from its drawable's 2:1 shape and its padding.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void widthFollowsTheRatioOfTheTargetAndHeightTheDrawable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout target = new FrameLayout(activity);
        // This id is the one that the ratioTarget attribute names.
        target.setId(android.R.id.content);
        // A 400 px wide target gives the 0.5 ratio its 200 px.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioTarget, "@android:id/content")
                .build());
        // The padding takes 20 px across and 10 px down.
        view.setPadding(10, 5, 10, 5);
        ShapeDrawable drawable = new ShapeDrawable();
        // The drawable is half as high as it is wide.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        target.addView(view);

        // Both limits are far above the result, so the 100 comes from the ratio rather than from
        // the spec.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        // 400 * 0.5 - 20 = 180 wide inside the padding, so 90 high plus 10 of padding.
        assertEquals(100, view.getMeasuredHeight());
    }
}
