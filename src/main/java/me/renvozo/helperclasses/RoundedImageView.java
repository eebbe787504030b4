/*
 * Clips the image to the largest circle centred in the view, then strokes a border ring over the
 * circle's edge.
 */
package me.renvozo.helperclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is cut to a circle with a coloured border.
 */
public class RoundedImageView extends ImageView {
    private static final float BORDER_WIDTH = 4;
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mClip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH);
        mBorderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side, so a 100 by 60 view gets a circle of radius 30.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // save and restore limit the circular clip to the image draw only.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
        // A stroke is centred on its path, so pulling the radius in by half the 4-pixel width
        // keeps the ring inside the circle: radius 30 strokes at 28 and covers 26 to 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - BORDER_WIDTH / 2, mBorderPaint);
    }
}
