/*
 * Draws one or two rounded dice faces with numbers into its bounds, sized from a 32 dp die.
 * Spinning runs a loop on the main thread's Handler: the roller Runnable rerolls both values and
 * reposts itself while the spinning flag stays true, and each roll invalidates the drawable. Both
 * values are always rolled, so going from one die to two shows a value at once.
 */
package it.daltevio.tenebra1.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import it.daltevio.tenebra1.util.SystemUtils;

/**
 * The dice shown by the Navigator's dice menu items. The drawable level is the number of dice (1
 * or 2, set by setDiceCount). Each die shows its rolled value; while
 * spinning the dice are rolled again every ROLL_INTERVAL ms, and they keep the last values when
 * stopped.
 */
public class DiceIcon extends Drawable {

    private static final long ROLL_INTERVAL = 100;

    // Faces are white when stopped and yellow while rolling.
    private static final int COLOR_STOPPED = Color.WHITE;
    private static final int COLOR_SPINNING = Color.rgb(255, 213, 79);

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // side of one die, in pixels
    private final int size;

    private final int[] values = new int[2];

    private boolean spinning = false;

    private int alpha = 255;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable roller = new Runnable() {
        @Override
        public void run() {
            // Stopping clears the flag and removes pending callbacks; this test ends a pass that
            // was already queued.
            if (!spinning)
                return;
            roll();
            handler.postDelayed(this, ROLL_INTERVAL);
        }
    };

    public DiceIcon(Context context, int number) {
        // At density 2 a die is 64 px, so two dice measure 128x64 and the border is 4 px (size/16,
        // at least 1).
        size = (int) (32 * context.getResources().getDisplayMetrics().density);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(Math.max(1, size / 16));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        setLevel(number);
        // Rolling here gives values from 1 to 6 before the first draw instead of zeros.
        roll();
    }

    /**
     * Sets the number of dice shown.
     */
    public void setDiceCount(int number) {
        setLevel(number);
        invalidateSelf();
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void setSpinning(boolean value) {
        if (spinning == value)
            return;

        spinning = value;
        // Removing pending callbacks first keeps a single roll loop when spinning starts. Stopping
        // invalidates once, so the faces redraw white with their final values.
        handler.removeCallbacks(roller);

        if (spinning)
            handler.post(roller);
        else
            invalidateSelf();
    }

    public void toggleSpinning() {
        setSpinning(!spinning);
    }

    private void roll() {
        for (int i = 0; i < values.length; i++)
            values[i] = SystemUtils.randomInt(1, 6);
        invalidateSelf();
    }

    private int getCount() {
        // Any level other than 2, including 0 or 3, draws one die.
        return getLevel() == 2 ? 2 : 1;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int count = getCount();
        float slot = bounds.width() / (float) count;
        // Each die gets an equal slot and is 90% of the smaller of the slot width and the height,
        // centred. Bounds of 128x64 with two dice give slots of 64, sides of 57.6 and an offset of
        // 3.2.
        float side = Math.min(slot, bounds.height()) * 0.9f;

        facePaint.setColor(spinning ? COLOR_SPINNING : COLOR_STOPPED);
        // setColor replaces the alpha along with the colour, so the stored alpha is applied again
        // after it on every draw.
        facePaint.setAlpha(alpha);
        textPaint.setTextSize(side * 0.6f);

        for (int i = 0; i < count; i++) {
            float left = bounds.left + i * slot + (slot - side) / 2;
            float top = bounds.top + (bounds.height() - side) / 2;
            RectF face = new RectF(left, top, left + side, top + side);

            canvas.drawRoundRect(face, side * 0.15f, side * 0.15f, facePaint);
            canvas.drawRoundRect(face, side * 0.15f, side * 0.15f, borderPaint);
            // Subtracting half of ascent plus descent from the centre puts the baseline where the
            // digit sits vertically centred.
            canvas.drawText(Integer.toString(values[i]), face.centerX(),
                    face.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true reports that a level change alters the drawing, since the level holds the
        // dice count.
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return size * getCount();
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        facePaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the rounded corners leave transparent pixels and the alpha may be
        // below 255.
        return PixelFormat.TRANSLUCENT;
    }
}
