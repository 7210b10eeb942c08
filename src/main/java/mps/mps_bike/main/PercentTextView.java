/*
 * Custom view that draws a battery percentage as large digits with a smaller percent sign, plus an
 * optional charging icon and a red warning line; for a negative level it draws a no-bike icon and
 * an access error message instead. The constructor and initAttributes measure fixed sample text
 * once to get the view's width and height. onMeasure reports that size and onDraw uses it as its
 * layout box. setLevel and setWarning store state and can post a redraw. onDraw reads that state
 * and reuses one TextPaint, so it sets size, typeface and colour again before each piece of text.
 */
package mps.mps_bike.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.attrs.AttrIds;

import mps.mps_bike.R;
import mps.mps_bike.common.TypefaceCache;

public class PercentTextView extends View {

    private String accessErrorText;
    private Typeface errorTypeface = null;
    private float largeTextSize;
    private float mediumTextSize;
    private float percentTextSize;
    /**
     * Set once in the constructor to one eighth of the default large size, before initAttributes
     * can replace largeTextSize, so a styled large size does not change it.
     */
    private final float smallestTextSize;
    private float smallTextSize;
    /**
     * Holds 0 to 100 after clamping in setLevel; any negative value makes onDraw draw the no-bike
     * icon.
     */
    private int batteryLevel;
    private boolean charging;
    /**
     * Each level item must be a BitmapDrawable, because onDraw casts getCurrent() to read its
     * intrinsic size.
     */
    LevelListDrawable chargingDrawable;
    private Bitmap noBikeBitmap;
    private Bitmap bitmap;
    private int errorTextAscent;
    private Rect drawBounds;
    private int warningTextAscent;
    /**
     * Sum of the width of "100" at the medium size and "%" at the percent size; together with
     * lineHeight it is the whole measured size of the view.
     */
    private int valueWidth;
    private int lineHeight;
    private Typeface valueTypeface = null;
    private final Paint paint;
    private final TextPaint textPaint;
    private boolean showCharging = false;
    /**
     * Recomputed on every draw; it holds the width of the digits just drawn and places the percent
     * sign and charging icon after them.
     */
    int drawnWidth;
    int textBaselineY;
    /**
     * -1 means no warning; any value of 0 or more makes onDraw add the warning text, and the value
     * is not otherwise used.
     */
    private int warningState;
    private Rect digitBounds;
    private String warningText;
    private int digitHeight;

    public PercentTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PercentTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        paint = new Paint();
        textPaint = new TextPaint();
        // Default sizes are given in sp and converted to pixels with the current display metrics;
        // initAttributes may replace every size except the smallest.
        smallTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getContext().getResources().getDisplayMetrics());
        largeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 227, getContext().getResources().getDisplayMetrics());
        mediumTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 163, getContext().getResources().getDisplayMetrics());
        percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 67, getContext().getResources().getDisplayMetrics());
        smallestTextSize = largeTextSize / 8;
        warningText = getResources().getString(R.string.warning);
        warningState = -1;
        digitBounds = new Rect();
        drawBounds = new Rect();
        // Must run last, because it measures text using the sizes and Rects set above.
        initAttributes(context, attributeSet);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index: 5 is the value typeface asset, 0 the error typeface, and
        // 4, 3, 2 and 1 the large, medium, percent and small sizes.
        TypedArray attr = context.obtainStyledAttributes(attrs, AttrIds.percentTextViewAttrs);
        // custom typeface
        String typeface = attr.getString(5);
        if ((typeface != null) && !typeface.isEmpty()) {
            valueTypeface = TypefaceCache.getInstance().loadTypeface(typeface);
        } else {
            valueTypeface = TypefaceCache.getInstance().loadTypeface("fonts/consolaz.ttf");
        }
        typeface = attr.getString(0);
        if ((typeface != null) && !typeface.isEmpty()) {
            // Stays null when the attribute is absent, and Paint treats a null typeface as the
            // default one.
            errorTypeface = TypefaceCache.getInstance().loadTypeface(typeface);
        }
        // text sizes
        largeTextSize = attr.getDimension(4, largeTextSize);
        mediumTextSize = attr.getDimension(3, mediumTextSize);
        percentTextSize = attr.getDimension(2, percentTextSize);
        smallTextSize = attr.getDimension(1, smallTextSize);
        // end init attributes.

        paint.setAntiAlias(true);
        textPaint.setTypeface(valueTypeface);
        chargingDrawable = (LevelListDrawable) getResources().getDrawable(R.drawable.charginglevel);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(largeTextSize);
        textPaint.getTextBounds("90", 0, 2, digitBounds);
        // The view height is the pixel height of "90" at the large size plus 5, because one- and
        // two-digit levels are drawn at that size.
        lineHeight = digitBounds.height() + 5;
        textPaint.setTextSize(mediumTextSize);
        // The width is sized for the widest case, "100" at the medium size followed by "%", so
        // three digits always fit.
        valueWidth = (int) textPaint.measureText("100");
        textPaint.getTextBounds("100", 0, 3, digitBounds);
        digitHeight = digitBounds.height();
        textPaint.setTextSize(percentTextSize);
        valueWidth += (int) textPaint.measureText("%");
        textPaint.setTextSize(smallestTextSize);
        // warningTextAscent is measured at smallestTextSize and errorTextAscent at smallTextSize,
        // the size the error text uses.
        warningTextAscent = 0 - (int) textPaint.getFontMetrics().ascent;
        textPaint.setTextSize(smallTextSize);
        errorTextAscent = 0 - (int) textPaint.getFontMetrics().ascent;
        // From here on, every text drawn with this paint gets this shadow.
        textPaint.setShadowLayer(10, 0, 3, 0x60000000);
        accessErrorText = getResources().getString(R.string.cannot_access_bike);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The bitmap is decoded lazily. onDetachedFromWindow recycles it and sets it to null, so it is
     * decoded again on the next draw of a negative level.
     */
    private void ensureNoBikeBitmap() {
        if (noBikeBitmap == null) {
            noBikeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nobike);
        }
    }

    /**
     * Stores the state without drawing. Pass force to request a redraw now; otherwise the warning
     * appears on the next draw that happens for another reason.
     */
    public void setWarning(int state, boolean force) {
        warningState = state;
        if (force) {
            postInvalidate();
        }
    }

    public void setLevel(int level, boolean isCharging, boolean redraw) {
        // Values above 100 are clamped; for example, 130 becomes 100 and is drawn at the medium
        // size. Negative levels are kept as the no-bike signal and decode the icon right away.
        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            ensureNoBikeBitmap();
        }
        batteryLevel = level;
        charging = isCharging;
        // The flag is cleared first so a call with isCharging false hides the icon. The drawable's
        // level follows the clamped value.
        showCharging = false;
        if (isCharging) {
            showCharging = true;
            chargingDrawable.setLevel(level);
        }
        if (redraw) {
            // postInvalidate lets callers request the redraw from a thread other than the UI
            // thread.
            postInvalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap memory when the view leaves the window. Both fields are set back to
        // null so later code treats them as not loaded.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (noBikeBitmap != null) {
            noBikeBitmap.recycle();
            noBikeBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawnWidth = 0;
        textBaselineY = 0;
        // This branch needs noBikeBitmap. setLevel with a negative level loads it, detaching
        // clears it, and a draw after reattaching loads it again.
        if (batteryLevel < 0) {
            ensureNoBikeBitmap();
            // no level available: draw the no-bike icon and the access error text
            textPaint.setTypeface(errorTypeface);
            // Centres the icon in the valueWidth by lineHeight box; for example, a width of 400
            // and an icon 100 pixels wide give left 150 and right 250.
            drawBounds.set((valueWidth - noBikeBitmap.getWidth()) / 2, (lineHeight - noBikeBitmap.getHeight()) / 2,
                    (valueWidth + noBikeBitmap.getWidth()) / 2, (lineHeight + noBikeBitmap.getHeight()) / 2);
            canvas.drawBitmap(noBikeBitmap, null, drawBounds, paint);
            textPaint.setTextSize(smallTextSize);
            drawnWidth = (int) textPaint.measureText(accessErrorText);
            // The text is centred horizontally. A baseline of (lineHeight + ascent) / 2 puts the
            // middle of the text's ascent exactly on the vertical centre.
            canvas.drawText(accessErrorText, (valueWidth - drawnWidth) / 2,
                    (lineHeight + errorTextAscent) / 2,
                    textPaint);
            return;
        }
        // Set on every draw because the negative-level branch may have left the shared paint on
        // the error typeface.
        textPaint.setTypeface(valueTypeface);
        // Cannot Access 표시 상태가 아닐때 battery level 표시.
        if (batteryLevel == 100) {
            textPaint.setTextSize(mediumTextSize);
            textBaselineY = lineHeight / 2 + digitHeight / 2;
        } else {
            textPaint.setTextSize(largeTextSize);
            // One or two digits use the large size, with the baseline 14 pixels above the bottom
            // of the view.
            textBaselineY = lineHeight - 14;
        }
        canvas.drawText(String.valueOf(batteryLevel), 0, textBaselineY, textPaint);
        drawnWidth = (int) textPaint.measureText(String.valueOf(batteryLevel));
        textPaint.setTextSize(percentTextSize);
        // The percent sign starts where the digits end and shares their baseline, drawn at its own
        // smaller size.
        canvas.drawText("%", drawnWidth, textBaselineY, textPaint);

        if (showCharging) {
            // The icon is drawn at its intrinsic size, with its left edge after the digits and its
            // bottom on the vertical centre, so it sits above the percent sign.
            drawBounds.set(drawnWidth, lineHeight / 2 - ((BitmapDrawable) chargingDrawable.getCurrent()).getIntrinsicHeight(),
                    drawnWidth + ((BitmapDrawable) chargingDrawable.getCurrent()).getIntrinsicWidth(), lineHeight / 2);
            chargingDrawable.setBounds(drawBounds);
            chargingDrawable.draw(canvas);
        }

        if (warningState >= 0) {
            textPaint.setTextSize(smallestTextSize);
            textPaint.setColor(Color.RED);
            // The baseline is one ascent above the centre, so the text fills the band just above
            // the middle, 10 pixels in from the left edge.
            textBaselineY = lineHeight / 2 - warningTextAscent;
            canvas.drawText(warningText, 10, textBaselineY, textPaint);
            // The colour is reset because every other draw path expects the shared paint to be
            // white.
            textPaint.setColor(Color.WHITE);
        }


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports the size computed from the text
        // metrics.
        setMeasuredDimension(valueWidth, lineHeight);
    }
}
