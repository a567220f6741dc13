/*
 * An ImageView that treats only a press landing inside its inscribed circle as a click and reports
 * it to its own listener; other touches go to the usual ImageView handling. The size used for the
 * hit test is taken from the canvas each time the view draws.
 */
package com.lordavia.drum;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CircleImageBtn extends ImageView {
    private OnCircleClickListener listener;
    private int width;
    private int height;

    public CircleImageBtn(Context context) {
        super(context);
    }

    public CircleImageBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Both stay 0 until the first draw; then distance < 0 can never hold, so no press counts
        // as a click before then.
        width = canvas.getWidth();
        height = canvas.getHeight();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.abs(event.getX() - width / 2);
        // The centre is taken as (width/2, width/2) on both axes, so the circle's radius is half
        // the width.
        float y = Math.abs(event.getY() - width / 2);
        double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

        // Only presses inside the inscribed circle count as a click
        if (event.getAction() == MotionEvent.ACTION_DOWN && distance < width / 2 && listener != null) {
            listener.onClick(this);
            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        this.listener = listener;
    }

    public interface OnCircleClickListener {
        void onClick(View v);
    }
}
