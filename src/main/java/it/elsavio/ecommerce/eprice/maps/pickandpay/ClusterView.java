/*
 * Draws a round badge with centered text: a filled disc sized to the text, wrapped by two
 * concentric stroked rings, redrawn when setText changes the label. init reads colors, stroke
 * widths, text size, font and padding from resources once, at construction. onDraw derives every
 * radius from the measured text width, so a longer label gives a larger badge. The circles are
 * centered on the canvas, so the view's size must come from its parent or its layout params.
 */
package it.elsavio.ecommerce.eprice.maps.pickandpay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.elsavio.ecommerce.eprice.R;

public final class ClusterView extends View {

    private final Context context;

    /**
     * Built once in init and reused by every onDraw call, so nothing is allocated while drawing.
     */
    private Paint outerPaint, innerPaint, fillPaint, textPaint;

    /**
     * Pixel sizes from dimension resources; edge and border are also the stroke widths of the
     * outer and inner ring.
     */
    private int edge, border, textPadding, textSize;

    private String text;

    public ClusterView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        this.outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outerPaint.setColor(ContextCompat.getColor(context, R.color.maps_primary));
        this.outerPaint.setStyle(Paint.Style.STROKE);
        this.outerPaint.setStrokeCap(Paint.Cap.ROUND);
        this.edge = context.getResources().getDimensionPixelSize(R.dimen.cluster_edge_width);
        this.outerPaint.setStrokeWidth(edge);

        this.innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerPaint.setColor(ContextCompat.getColor(context, R.color.maps_active));
        this.innerPaint.setStyle(Paint.Style.STROKE);
        this.innerPaint.setStrokeCap(Paint.Cap.ROUND);
        this.border = context.getResources().getDimensionPixelSize(R.dimen.cluster_border_width);
        this.innerPaint.setStrokeWidth(border);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setColor(ContextCompat.getColor(context, R.color.maps_background));

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(ContextCompat.getColor(context, R.color.maps_primary));
        this.textSize = context.getResources().getDimensionPixelSize(R.dimen.cluster_text_size);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.lato));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPadding = context.getResources().getDimensionPixelSize(R.dimen.cluster_text_padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The badge is centered on the canvas, whatever the text width.
        final var centerX = canvas.getWidth() / 2.0f;
        final var centerY = canvas.getHeight() / 2.0f;

        // Null or empty text measures as zero width, so the disc shrinks to a radius of just the
        // padding.
        final var textWidth = TextUtils.isEmpty(text) ? 0 : textPaint.measureText(text);

        /*
            [   Text   ]
            ^   ^       ^   ^
            padding     padding
         */
        final var innerRadius = (textWidth / 2.0f) + textPadding;

        /*
            innerRadius
            ^           ^  border       edge
            [   Text   ] |  |    |    [    |   ]
            ^   ^       ^ |  |    |    ^   ^   ^
            padding       padding     padding
         */
        final var outerRadius = innerRadius + border + edge / 2;

        /*
            innerRadius
            ^           ^  border
            [   Text   ] |  |    |
            ^   ^       ^
            padding       padding
         */
        final var outerCentralCircle = innerRadius + border / 2;


        // Worked example: text width 20, padding 6 gives innerRadius 16; border 4 puts the inner
        // ring at 16 + 2 = 18; edge 6 puts the outer ring at 16 + 4 + 3 = 23. The halves of edge
        // and border are integer divisions, so an odd width drops half a pixel. The fill is drawn
        // first so that both rings paint over its rim.
        canvas.drawCircle(centerX, centerY, innerRadius, fillPaint);
        canvas.drawCircle(centerX, centerY, outerCentralCircle, innerPaint);
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);

        // A null label is swapped for an empty string, so it draws nothing.
        final var centeredText = TextUtils.isEmpty(text) ? "" : this.text;

        // drawText takes the baseline as y, and CENTER alignment only centers horizontally.
        // Lowering the baseline by a third of the text size (integer division) places the glyphs
        // roughly in the vertical middle.
        canvas.drawText(centeredText, centerX, centerY + this.textSize / 3, textPaint);
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Requests a redraw so the new label and its resized circles appear.
        invalidate();
    }
}
