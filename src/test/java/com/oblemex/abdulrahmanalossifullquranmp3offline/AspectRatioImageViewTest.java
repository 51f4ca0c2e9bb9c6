/*
 * Builds AspectRatioImageView from Robolectric attribute sets, gives it a 200 × 100 drawable and
 * measures it under a 300 AT_MOST spec both ways. The assertions check three mixes of fitWithin
 * and reference-view width ratio.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * fitWithin sets which sides must fit; a non-null widthRatio also names the parent as
     * reference view, whose width is parentWidth.
     */
    private AspectRatioImageView measure(Activity activity, String fitWithin, String widthRatio, int parentWidth) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitWithin, fitWithin);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceViewId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(activity);
        // The parent takes the id that the referenceViewId attribute names, so the view can find
        // it as its reference.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, 300));
        parent.addView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void keepsTheImageRatioWithinItsSpaceAndTheReferenceView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView both = measure(activity, "width|height", null, 300);
        // Fitting both sides, the 2:1 image fills the 300 width and the height follows as 300 / 2
        // = 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // The reference view's width of 400 at ratio 0.5 leaves 200 of the 300.
        AspectRatioImageView limited = measure(activity, "width|height", "0.5", 400);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
        AspectRatioImageView byHeight = measure(activity, "height", null, 300);
        // Fitting only the height takes 300 and derives a width of 2 × 300 = 600, past the 300
        // AT_MOST width.
        assertEquals(600, byHeight.getMeasuredWidth());
    }
}
