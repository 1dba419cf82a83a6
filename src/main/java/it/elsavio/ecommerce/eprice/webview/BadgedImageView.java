/*
 * Draws a filled circle with centred text near the top right corner of an image, sized from the
 * text passed to setText. setText works out the circle radius and marks the view activated when
 * there is text. onDraw paints the circle and text only while that radius is positive. Only the
 * text survives instance-state saving, and the radius is rebuilt from it on restore.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import it.elsavio.ecommerce.eprice.R;

/**
 * An image view which draws a circular "badge" with a text over
 * its top right corner.
 */
public final class BadgedImageView extends AppCompatImageView {

    /**
     * Fill paint for the circle, red until setBadgeColor changes it; the text paint is white and
     * centre-aligned, so the x given to drawText is the middle of the text.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text size in whole pixels from a dimension resource; it is also the minimum circle diameter
     * before the margin and the basis of the baseline offset in onDraw.
     */
    private final int textSize;
    /**
     * Pixel gap kept between the circle and the view's top and right edges; it is also added to
     * the radius as padding around the text.
     */
    private final int circleMargin;

    private String text;
    /**
     * Zero means no badge is drawn; only setText changes it.
     */
    private float radius;

    /**
     * All three constructors run the same setup, so the badge looks the same whichever constructor
     * builds the view.
     */
    public BadgedImageView(Context context) {
        super(context);
        Resources resources = getContext().getResources();
        textSize = resources.getDimensionPixelSize(R.dimen.bar_badge_text_size);
        circleMargin = resources.getDimensionPixelOffset(R.dimen.bar_badge_circle_margin);
        paint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = "";
        radius = 0f;
    }

    public BadgedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getContext().getResources();
        textSize = resources.getDimensionPixelSize(R.dimen.bar_badge_text_size);
        circleMargin = resources.getDimensionPixelOffset(R.dimen.bar_badge_circle_margin);
        paint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = "";
        radius = 0f;
    }

    public BadgedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = getContext().getResources();
        textSize = resources.getDimensionPixelSize(R.dimen.bar_badge_text_size);
        circleMargin = resources.getDimensionPixelOffset(R.dimen.bar_badge_circle_margin);
        paint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = "";
        radius = 0f;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the text is saved, so colours set through setTextColor or setBadgeColor are not
        // kept across a save and restore.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.text = text;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Going through setText rather than assigning the field recomputes the radius and the
        // activated state, which are not stored.
        setText(ss.text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float radius = this.radius;
        if (radius > 0f) {
            // cx and cy mark the top right corner inset by circleMargin; the circle centre is one
            // radius left of and below that point, so the circle touches the inset corner.
            int cx = canvas.getWidth() - circleMargin;
            int cy = circleMargin;

            canvas.drawCircle(cx - radius, cy + radius, radius, paint);
            // The text is centred horizontally on the circle, and its baseline sits textSize / 3
            // below the centre (integer division, so 30 px text gives 10), which lowers the glyphs
            // toward the middle.
            canvas.drawText(text, cx - radius, cy + radius + textSize / 3, textPaint);
        }
    }

    /**
     * Sets text to display in the badge in the top right corner.
     */
    public void setText(String str) {
        // Null is treated as empty text, so it clears the badge.
        text = str != null ? str : "";
        if (text.length() > 0) {
            float textLength = textPaint.measureText(str);
            // The diameter covers the text width or the text size, whichever is larger, plus a
            // margin on each side. With textSize 30, text measuring 50 and circleMargin 4, the
            // radius is 50 / 2 + 4 = 29.
            radius = Math.max(textSize, textLength) / 2f + circleMargin;
            // The activated state follows badge visibility, so state-dependent drawables or
            // colours on the view can follow it too.
            setActivated(true);
        } else {
            radius = 0f;
            setActivated(false);
        }
        // A redraw is requested in both branches, because the circle may appear, resize or
        // disappear.
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setBadgeColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Parcelable holder that adds the badge text to the view's saved state; the read order in the
     * Parcel constructor must match writeToParcel, with superclass data first.
     */
    static class SavedState extends View.BaseSavedState {
        String text;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.text);
        }

        /**
         * Required by the Parcelable contract to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
