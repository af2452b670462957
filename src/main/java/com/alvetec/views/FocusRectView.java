/*
 * Draws a fixed-size white focus marker with a black shadow: a slightly translucent outer ring, an
 * opaque inner ring and a short horizontal line through the center. Sizes come from
 * MainActivity.screenDensity once in the constructor; onMeasure reports that box whatever the
 * parent allows, and onDraw reuses one lazily made Paint and Path.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.jalretia.MainActivity;

public class FocusRectView extends View
{
    private int width;
    private int height;
    private float outerRadius;
    private float innerRadius;
    private float outerStrokeWidth;
    private float innerStrokeWidth;

    private Paint paint;
    private Path path;


    public FocusRectView(Context context)
    {
        super(context);

        initDimensions(context);
    }


    private void initDimensions(Context context)
    {
        this.width = (int)(72 * MainActivity.screenDensity);
        this.height = (int)(72 * MainActivity.screenDensity);


        this.outerStrokeWidth = 2 * MainActivity.screenDensity;
        this.innerStrokeWidth = 3 * MainActivity.screenDensity;


        // Subtracting the stroke keeps the centered stroke inside the box: at density 2, width 144
        // and stroke 4 give radius 70.
        this.outerRadius = (this.width - this.outerStrokeWidth) / 2.0f;
        this.innerRadius = (this.width - this.innerStrokeWidth) / 5.0f;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        if (this.paint == null)
        {
            this.paint = new Paint();
            this.path = new Path();
        }


        this.paint.setShadowLayer(1.0f, 1.0f, -1.0f, Color.BLACK);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.WHITE);


        this.paint.setAntiAlias(true);


        //  Stroke outer ring.
        this.paint.setStrokeWidth(this.outerStrokeWidth);
        // Set after setColor, which also replaces alpha; 242 leaves the outer ring slightly
        // see-through.
        this.paint.setAlpha(242);
        canvas.drawCircle((this.width / 2.0f), (this.height / 2.0f), this.outerRadius, this.paint);


        //  Stroke inner ring.
        this.paint.setStrokeWidth(this.innerStrokeWidth);
        // Back to opaque, since the shared Paint still holds the outer ring's alpha.
        this.paint.setAlpha(255);
        canvas.drawCircle((this.width / 2.0f), (this.height / 2.0f), this.innerRadius, this.paint);


        //  Draw horizontal line through the center.
        this.path.reset();
        // Ends are pulled in by the inner stroke so the line stops short of the inner ring.
        this.path.moveTo((this.width / 2.0f) - this.innerRadius + this.innerStrokeWidth, (this.height / 2.0f));
        this.path.lineTo((this.width / 2.0f) + this.innerRadius - this.innerStrokeWidth, (this.height / 2.0f));


        canvas.drawPath(this.path, this.paint);


        super.onDraw(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(this.width, this.height);
    }
}
