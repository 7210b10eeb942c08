/*
 * Draws a speed dashboard on a canvas: a segmented power arc with a thin outer ring, the speed
 * number and its unit in the middle, a "Power" label with a percentage, and a level bar along the
 * bottom. init sizes every part once from the screen width against a 1080 px reference and
 * measures text heights. setValue changes the shown values and text widths and marks the view
 * dirty; it asks for a redraw only when told to refresh. onDraw reads that shared state. The
 * bitmaps are released on detach and decoded again lazily on the next draw.
 */
package mps.mps_bike.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.attrs.AttrIds;

import mps.mps_bike.R;
import mps.mps_bike.common.Units;

public class PanelView extends View {
    private Context    context;
    /**
     * Start as the screen size, with the height capped at 1.05 × width. onMeasure overwrites them
     * only for EXACTLY specs.
     */
    private int        viewWidth, viewHeight;
    /**
     * Index 0 is decoded in init and drawn behind the unfilled part of the bar. Indexes 1..4 are
     * the level images, decoded on demand. All are decoded again on a draw after a detach.
     */
    private Bitmap[]   bitmaps = new Bitmap[5];
    private final int[]   bitmapResIds = {R.drawable.img_power_0,
            R.drawable.img_power_1, R.drawable.img_power_2, R.drawable.img_power_3, R.drawable.img_power_4
    };
    private Paint      arcPaint;
    private TextPaint  speedPaint, unitPaint, levelPaint;
    /**
     * 0 until the first level value arrives, then 1..4. Index 0 names the background image, not a
     * level.
     */
    private int        levelIndex = 0;
    private int        bitmapHeight = 0;
    /**
     * "10" is only used to measure digit height in init, after which it is replaced by "0";
     * speedText below works the same way with "-".
     */
    private String     levelText = "10";
    private String     speedText = "10";
    private String     unitText;
    /**
     * The widths are measured again in setValue whenever the matching text changes, so onDraw can
     * center the text without measuring.
     */
    private float      percentWidth, labelTextWidth, unitTextWidth, speedTextWidth,
                        speedTextHeight, unitHeight,
                        levelTextWidth, levelTextHeight, powerLabelHeight;
    /**
     * Converts sp to pixels once, e.g. 145 sp at a scaled density of 3 gives 435 px.
     */
    private final float  speedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 145,
            getContext().getResources().getDisplayMetrics());
    private final float levelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 33,
            getContext().getResources().getDisplayMetrics());
    private final float  unitTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
            getContext().getResources().getDisplayMetrics());
    private final float  labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
            getContext().getResources().getDisplayMetrics());

    /**
     * Sizes and offsets for a 1080 px wide screen, which init scales by width/1080. On a 720 px
     * screen arcRadius 368 becomes about 245.3 and arcThickness 64 about 42.7; padding is not
     * scaled.
     */
    private float      arcThickness = 64, arcRadius = 368, outerStrokeWidth = 6,
            outerRadius = 0, centerX = 0, centerY = 0, speedY = 218,
            unitY = 36, labelY = 178, levelY = 20, padding = 12;
    private RectF      arcBounds = null, outerBounds = null;
    /**
     * Each of the 123 segments covers 1° and starts 2.2° after the previous one. The last one
     * starts at 135 + 122 × 2.2 = 403.4°, so the arc spans about 269.4°.
     */
    private float      segmentSweep = 1f, segmentStep=2.2f;
    private int        segmentCount = 123;
    /**
     * progress is a 0..1 fraction of the bottom bar. onDraw multiplies fillValue by segmentCount,
     * so 0.5 lights 62 segments (indexes 0..61, below 61.5) and any value of 1 or more lights all
     * of them. speed starts at -1, shown as "-".
     */
    private float      progress = 0, fillValue = 0, speed = -1;
    /**
     * Stays set across setValue calls that pass refresh=false, so several values can be changed
     * and then redrawn once by a final call with refresh=true.
     */
    private boolean    dirty = false;
    private BlurMaskFilter glowBlur, softBlur;
    private Rect       srcRect = new Rect();
    private Rect       dstRect = new Rect();
    private Rect       srcRect2 = new Rect();
    private Rect       dstRect2 = new Rect();
    /**
     * A field so the second draw loop in onDraw continues from the segment where the first
     * stopped.
     */
    private int        arcIndex;
    private int        bottomOffset = 1;

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Decodes only an empty slot, so repeated draws reuse the image until a detach clears it.
     */
    private void loadBitmap(int index) {
        if (bitmaps[index] == null) {
            bitmaps[index] = BitmapFactory.decodeResource(getResources(), bitmapResIds[index]);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.panelViewAttrs, defStyleAttr, 0);
        // Measure speedText height.
        this.context = context;
        a.getColor(0, Color.parseColor("#5FB1ED"));
        a.recycle();

        speedPaint = new TextPaint();
        speedPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/consolaz.ttf"));
        speedPaint.setColor(Color.WHITE);
        speedPaint.setTextSize(speedTextSize);
        Rect bounds = new Rect();
        speedPaint.getTextBounds(speedText, 0, speedText.length(), bounds);
        speedTextHeight = bounds.height();

        speedText = "-";
        speedTextWidth = speedPaint.measureText(speedText);

        unitPaint = new TextPaint();
        unitPaint.setAntiAlias(true);
        unitPaint.setTextSize(unitTextSize);
        percentWidth = unitPaint.measureText("%");

        // Measure unit text height.
        unitText = Units.getUnitLabel(Units.UnitType.SPEED);
        unitPaint.getTextBounds(unitText, 0, unitText.length(), bounds);
        unitHeight = bounds.height();
        unitTextWidth = bounds.width();

        unitPaint.setTextSize(labelTextSize);
        unitPaint.getTextBounds("Power", 0,5, bounds);
        powerLabelHeight = bounds.height();
        labelTextWidth = bounds.width();

        // Measure levelText height.
        levelPaint = new TextPaint();
        levelPaint.setAntiAlias(true);
        levelPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/consolaz.ttf"));
        levelPaint.setColor(Color.WHITE);
        levelPaint.setTextSize(levelTextSize);
        levelPaint.getTextBounds(levelText, 0, levelText.length(), bounds);
        levelTextHeight = bounds.height();
        levelText = "0";
        levelTextWidth = levelPaint.measureText(levelText);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        viewWidth = dm.widthPixels;
        viewHeight = dm.heightPixels;
        // Caps the height relative to the width, e.g. a 1080 × 2340 screen gives a height of 1134.
        if (viewWidth*1.05 < viewHeight) {
            viewHeight = (int)(viewWidth*1.05);
        }
        float widthratio = viewWidth / 1080f;
        arcRadius *= widthratio;
        arcThickness *= widthratio;
        outerStrokeWidth *= widthratio;
        // Puts the top of the thick arc stroke exactly at padding: centerY − arcRadius −
        // arcThickness/2 = padding. At 1080 px this gives centerY = 32 + 368 + 12 = 412.
        centerX = viewWidth/2; centerY = arcThickness /2 + arcRadius + padding;
        speedY = (speedY * widthratio) + padding + speedTextHeight;
        unitY = speedY + (unitY * widthratio) + unitHeight;
        // Puts the label below the center by the arc's outer radius times cos 22.5°, plus its own
        // offset and text height. At 1080 px the cosine term is 400 × 0.924 ≈ 369.6.
        labelY = (float) ((labelY * widthratio) + centerY + powerLabelHeight +
                (arcRadius+arcThickness/2) *
                Math.cos(Math.toRadians(22.5)));
        levelY = labelY + (levelY * widthratio) + levelTextHeight;
        // At 1080 px this is 412 − (64 + 12 + 12) = 324, so the thin ring sits 12 px inside the
        // arc's inner edge at 336.
        outerRadius = centerY - (arcThickness + (outerStrokeWidth+outerStrokeWidth)*widthratio + padding);
        bitmaps[0] = BitmapFactory.decodeResource(getResources(), bitmapResIds[0]);
        // The image is stretched to the screen width, its height in proportion: a 500 x 20 px image
        // on a 1080 px screen gives 43 (from 43.2).
        bitmapHeight = bitmaps[0].getHeight()*viewWidth/bitmaps[0].getWidth();
        // BlurMaskFilter is not supported with hardware acceleration, so the view draws in
        // software for the glow effects to show.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // Updates one panel value (valueType 1, 2 or 3); values outside 0..100 are ignored.
    public void setValue(float value, int valueType, boolean refresh) {
        // The bounds apply to every value type, so a speed below 0 is rejected here before case 3
        // sees it.
        if ((0 > value) || (value > 100f))
            return;
        switch (valueType) {
            case 1: // for the level percentage and bitmap
                if (progress != value) {
                    dirty = true;
                    progress = value / 100f;
                    levelText = Integer.toString((int) value);
                    levelTextWidth = levelPaint.measureText(levelText);

                    // Each threshold is exclusive, e.g. 75 picks image 4, 30 picks 3, 15 picks 2,
                    // and exactly 10 drops to 1.
                    if (value > 50)
                        levelIndex = 4;
                    else if (value > 25)
                        levelIndex = 3;
                    else if (value > 10)
                        levelIndex = 2;
                    else
                        levelIndex = 1;
                    // Only the image for the current level is decoded; images decoded earlier stay
                    // in memory until a detach.
                    loadBitmap(levelIndex);
                }
                break;
            case 2: // for the arc fill
                if (fillValue != value) {
                    dirty = true;
                    fillValue = value;
                } break;
            case 3: // for speed
                if (speed != value) {
                    dirty = true;
                    speed = value;
                    if (value >= 0f) {
                        speedText = Integer.toString(Math.round(value));
                        Log.d("PanelView", "ori speed:"+value+" new: "+speedText);
                    }
                    else {
                        Log.d("PanelView", "SPEED value is "+value);
                        speedText = "-";
                    }

                    speedTextWidth = speedPaint.measureText(speedText);
                } break;
        }
        // postInvalidate makes the redraw request valid from threads other than the UI thread.
        if (dirty && refresh) {
            dirty = false;
            postInvalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles and clears every loaded image. onDraw calls loadBitmap for the slots it needs,
        // so they come back after a reattach.
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Arc bounds and blur filters are built on the first draw and reused after that.
        if (arcBounds == null) {
            arcBounds = new RectF(centerX - arcRadius, centerY - arcRadius,
                    centerX + arcRadius, centerY + arcRadius);
            outerBounds = new RectF(centerX - outerRadius, centerY - outerRadius,
                    centerX + outerRadius, centerY + outerRadius);
            glowBlur = new BlurMaskFilter(25f, BlurMaskFilter.Blur.SOLID);
            softBlur = new BlurMaskFilter(12f, BlurMaskFilter.Blur.SOLID);
        }

        // Android measures angles clockwise from 3 o'clock, so 135° starts the gauge at the lower
        // left.
        float ang = 135;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.WattNormal));

        arcPaint.setStrokeWidth(outerStrokeWidth);
        arcPaint.setMaskFilter(softBlur);
        // The thin ring runs from 135° through 243° of sweep, ending at 378°.
        canvas.drawArc(outerBounds, 135, 243, false, arcPaint);

        arcPaint.setMaskFilter(glowBlur);
        arcPaint.setStrokeWidth(arcThickness);
        for (arcIndex = 0; arcIndex < fillValue*segmentCount; arcIndex++, ang+=segmentStep) {
            // With 123 segments this is index (int)(110.7) + 1 = 111, so segments 111 and above
            // take the warning color.
            if ((arcIndex) == (int)(0.9*segmentCount) + 1) {
                arcPaint.setColor(ContextCompat.getColor(context, R.color.WattWarn));
            }
            canvas.drawArc(arcBounds, ang, segmentSweep, false, arcPaint);
        }
        // Whatever the fill did not reach is drawn in the unlit color, continuing from the same
        // index and angle.
        if (arcIndex < segmentCount) {
            arcPaint.setColor(ContextCompat.getColor(context, R.color.WattNull));
            for (; arcIndex < segmentCount; arcIndex++, ang+=segmentStep) {
                canvas.drawArc(arcBounds, ang, segmentSweep, false, arcPaint);
            }
        }

        arcPaint.setStrokeWidth(outerStrokeWidth);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.WattWarn));
        arcPaint.setMaskFilter(softBlur);
        // Recolors the ring from 378° to 404°, about the span of the warning segments (379.2° to
        // 404.4°).
        canvas.drawArc(outerBounds, 270+108, 26, false, arcPaint);
        arcPaint.setMaskFilter(null);

        // draw the center text
        speedPaint.setMaskFilter(softBlur);
        canvas.drawText(speedText, centerX - speedTextWidth/2, speedY, speedPaint);
        speedPaint.setMaskFilter(null);

        // Turns off anti-aliasing for the bitmap draws below; the next draw turns it on again.
        arcPaint.setAntiAlias(false);
        // Detaching released the images.
        loadBitmap(0);
        loadBitmap(levelIndex);

        // Only the top-level image is drawn 1 px higher.
        if (4 == levelIndex) {
            bottomOffset = 1;
        } else {
            bottomOffset = 0;
        }

        // The bar is split at progress × width: the level image fills the left part and the
        // background image the right. For progress 0.4, a 1080 px width and 500 px images, the
        // level source is 0..200 drawn at 0..432, and the background source is 200..500 drawn at
        // 432..1080.
        if (progress != 0) {
            srcRect.set(0, 0, (int) (bitmaps[levelIndex].getWidth() * (progress)),
                    (bitmaps[levelIndex].getHeight()));
            dstRect.set(0, (viewHeight - bitmapHeight)-bottomOffset,
                    (int) (viewWidth * (progress)), viewHeight-bottomOffset);
            canvas.drawBitmap(bitmaps[levelIndex], srcRect, dstRect, arcPaint);

        }
        // At full progress the background piece would be empty, so it is skipped.
        if (progress != 1.0f) {
            srcRect2.set((int) (bitmaps[0].getWidth() * (progress)), 0, bitmaps[0].getWidth(),
                    (bitmaps[0].getHeight()));
            dstRect2.set((int)(viewWidth * (progress)), (viewHeight - bitmapHeight),
                    viewWidth, viewHeight);
            canvas.drawBitmap(bitmaps[0], srcRect2, dstRect2, arcPaint);
        }

        // Draw unit text
        unitPaint.setColor(Color.GRAY);
        unitPaint.setTextSize(unitTextSize);

        canvas.drawText(unitText, centerX - unitTextWidth / 2, unitY, unitPaint);
        unitPaint.setTextSize(labelTextSize);
        canvas.drawText("Power", centerX - labelTextWidth/2, labelY, unitPaint);

        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(Color.WHITE);
        // Centers the number and "%" as one unit: the number starts at centerX − (w + p)/2 and the
        // percent sign at centerX + (w − p)/2, which is right where the number ends.
        canvas.drawText(levelText, centerX - (levelTextWidth+percentWidth)/2, levelY, levelPaint);
        canvas.drawText("%", centerX + (levelTextWidth-percentWidth)/2, levelY, unitPaint);

        super.onDraw(canvas);
    }

    /**
     * Only EXACTLY specs replace the screen-derived size. With AT_MOST or UNSPECIFIED the view
     * still reports the size from init, whatever the parent's limit.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize = MeasureSpec.getSize(widthSpec);
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize;
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
