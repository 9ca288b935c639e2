/*
 * An ImageView that, after setEnableCct(true), draws a black 4 px line over its image through a
 * fixed list of coordinate pairs. The pairs are mapped through TabxyYFragment.rxToX and ryToY into
 * the canvas size. They are cached until that size changes. onDraw rebuilds one reused Path from
 * them on every draw.
 */
package com.solsara.lighting.UI.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.TabxyYFragment;

import java.util.ArrayList;

@SuppressLint("AppCompatCustomView")
public class CustomCctImageView extends ImageView {
    boolean enableCct = false;
    Paint drawPaint;
    Path drawPath;
    ArrayList<Point> points = new ArrayList<>();
    int width = 0, height = 0;

    public CustomCctImageView(Context context) {
        super(context);
    }

    public CustomCctImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCctImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCctImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setEnableCct(boolean enableCct) {
        this.enableCct = enableCct;
        invalidate();
    }

    /**
     * Scales the mapped values to pixels. y uses 1 minus the value because canvas y grows
     * downward, so a mapped value of 0.25 on a 400 px canvas lands at y = 300.
     */
    Point getPoint(float x, float y) {
        int nx = (int) (TabxyYFragment.rxToX(x) * width);
        int ny = (int) ((1 - TabxyYFragment.ryToY(y)) * height);
        return new Point(nx, ny);
    }

    void initPoints(int width, int height) {
        // Points are rebuilt only when the list is empty or the canvas size has changed, so after
        // a resize the line is drawn at the new scale.
        if (points.size() != 0 && this.width == width && this.height == height) {
            return;
        }
        points.clear();
        this.width = width;
        this.height = height;
        points.add(getPoint(0.55511f, 0.40638f));
        points.add(getPoint(0.53778f, 0.41120f));
        points.add(getPoint(0.52668f, 0.41330f));
        points.add(getPoint(0.50061f, 0.41528f));
        points.add(getPoint(0.48614f, 0.41467f));
        points.add(getPoint(0.47699f, 0.41368f));
        points.add(getPoint(0.46400f, 0.41149f));
        points.add(getPoint(0.45581f, 0.40964f));
        points.add(getPoint(0.43693f, 0.40407f));
        points.add(getPoint(0.42336f, 0.39895f));
        points.add(getPoint(0.40530f, 0.39072f));
        points.add(getPoint(0.38044f, 0.37675f));
        points.add(getPoint(0.36079f, 0.36354f));
        points.add(getPoint(0.34510f, 0.35161f));
        points.add(getPoint(0.32208f, 0.33175f));
        points.add(getPoint(0.30637f, 0.31651f));
        points.add(getPoint(0.29510f, 0.30476f));
        points.add(getPoint(0.28063f, 0.28829f));
        points.add(getPoint(0.27178f, 0.27756f));
        points.add(getPoint(0.26371f, 0.26728f));
        points.add(getPoint(0.25646f, 0.25763f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enableCct)
            return;

        if (drawPaint == null) {
            drawPaint = new Paint();
            drawPaint.setColor(getResources().getColor(R.color.black));
            drawPaint.setAntiAlias(true);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeWidth(4);
        }
        initPoints(canvas.getWidth(), canvas.getHeight());

        // The path is created once and emptied before each draw, so only the current points are drawn.
        if (drawPath == null) {
            drawPath = new Path();
        }
        drawPath.reset();
        // Each of the 20 segments starts with moveTo. quadTo uses the segment's start as its
        // control point, so every segment is a straight line between consecutive points.
        for (int i = 0; i < points.size() - 1; i++) {
            drawPath.moveTo(points.get(i).x, points.get(i).y);
            drawPath.quadTo(points.get(i).x, points.get(i).y, points.get(i + 1).x, points.get(i + 1).y);
        }
        canvas.drawPath(drawPath, drawPaint);
    }
}
