/*
 * Draws a gauge centred in the largest square that fits inside the padding: a track over 270
 * degrees and, on top of it, a second arc whose sweep is the progress share of that track. The
 * setters change a paint or the progress and call invalidate(), so the next onDraw uses them. Both
 * arcs share one bounds rectangle, which is recomputed on every draw.
 */
package sensors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belnovia.viaprotect.android.agent.R;

/**
 * The risk score arc on the home screen: a track and, over it, an arc as long as the score
 * (0 to 100). A progress of -1 means no score, and only the track is drawn.
 */
public class ScoreArcView extends View {
    private static final int MAX_PROGRESS = 100;
    /**
     * Angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves a
     * 90-degree gap centred at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = newPaint();
    private final Paint progressPaint = newPaint();
    private final RectF arcBounds = new RectF();
    private int progress = -1;

    public ScoreArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ten density-independent pixels: at density 2 both strokes are 20 px wide.
        float stroke = 10 * getResources().getDisplayMetrics().density;
        arcPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        arcPaint.setColor(getResources().getColor(R.color.progress_gray));
        progressPaint.setColor(getResources().getColor(R.color.NA));
    }

    private static Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // Only the upper end is clamped: 150 becomes 100, while -1 or any other value at or below
        // zero is kept and draws no progress arc.
        this.progress = Math.min(progress, MAX_PROGRESS);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The bounds shrink by half a stroke on each side so the stroke stays inside the view.
        // With 200 by 300 content and a 10 px stroke, size is 190, left is the padding plus 5 and
        // top is the padding plus 55.
        float size = Math.min(width, height) - 2 * inset;
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        arcBounds.set(left, top, left + size, top + size);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        if (progress > 0) {
            // Progress 50 draws 270 * 50 / 100 = 135 degrees.
            canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * progress / MAX_PROGRESS, false, progressPaint);
        }
    }
}
