/*
 * A FrameLayout that keeps its width from the parent and forces its height to width ×
 * aspectRatioHeight / aspectRatioWidth. Both ratio values are read once from XML attributes when
 * the view is inflated.
 */
package it.elsavio.ecommerce.eprice.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import it.elsavio.ecommerce.eprice.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {

    /**
     * The default ratio is 1:1. The one-argument constructor never calls init, so views built in
     * code keep it.
     */
    private int mAspectRatioWidth = 1;
    private int mAspectRatioHeight = 1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        mAspectRatioWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
        mAspectRatioHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division truncates, e.g. width 1080 at 16:9 gives 1080*9/16 = 607.
        // aspectRatioWidth must not be 0.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int finalWidth, finalHeight;
        finalWidth = originalWidth;
        finalHeight = calculatedHeight;
        // Both specs are EXACTLY, so the parent's height constraint is ignored and children are
        // measured against the computed box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
