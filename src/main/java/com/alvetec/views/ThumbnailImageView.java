/*
 * Image view for a capture thumbnail that keeps a wide aspect ratio and, while it has no drawable,
 * paints its content description as a caption with a half-transparent badge in the bottom-right
 * corner. initResources, run from the constructor, loads the badge, colors and text size and
 * installs a click listener. setTapHandler arms that listener so the next click sends one empty
 * message 0 to the handler and disarms again.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jalretia.MainActivity;

import org.sacu.mobile.R;

public class ThumbnailImageView extends AppCompatImageView
{
    private Typeface typeface;
    private Paint textPaint;

    private int textSize;
    private int textColor;
    private float padding;
    private int shadowColor;

    private Bitmap badgeBitmap;

    private boolean awaitingTap;
    private Handler tapHandler;


    public ThumbnailImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initResources(context);
    }


    @Override
    public void draw(Canvas c)
    {
        // The normal image is drawn first so the caption and badge land on top.
        super.draw(c);

        // Lazy-initialization
        if (textPaint == null)
        {
            textPaint = new Paint();
            typeface = Typeface.create("Roboto", Typeface.NORMAL);

            this.padding = 4 * MainActivity.screenDensity;
        }


        if (getDrawable() == null)
        {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(this.textColor);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeface);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(this.textSize);
            textPaint.setShadowLayer(4 * MainActivity.screenDensity, 0, 0, this.shadowColor);


            // The content description must be set here. The baseline lines the text up with the
            // badge: with height 200, padding 8, badge 96 and text 48 it sits at 168, while the
            // badge spans 96 to 192.
            c.drawText(getContentDescription().toString(), padding, (float) getHeight() - padding - ((float)(this.badgeBitmap.getHeight() - this.textSize) / 2.0f), textPaint);


            // Alpha is lowered only after the text is drawn, so the caption stays opaque while the
            // badge is drawn at about half opacity; setColor on the next draw restores it.
            textPaint.setAlpha(127);
            c.drawBitmap(this.badgeBitmap, (float)getWidth() - this.badgeBitmap.getWidth() - this.padding, (float) getHeight() - this.badgeBitmap.getHeight() - this.padding, textPaint);
        }
    }


    protected void initResources(Context context)
    {
        this.awaitingTap = false;
        this.tapHandler = null;


        setOnClickListener( new OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicks do nothing until setTapHandler has armed the view.
                if ( !awaitingTap)
                {
                    return;
                }


                if (tapHandler != null)
                {
                    awaitingTap = false;
                    tapHandler.sendEmptyMessage(0);
                }
            }
        });


        this.badgeBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.rotate_camera_btn);
        this.textColor = ContextCompat.getColor(context, R.color.medium);
        this.shadowColor = ContextCompat.getColor(context, R.color.secondaryInverse);

        this.textSize = (int) context.getResources().getDimension(R.dimen.fontHeadline);
    }


    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);



        if (widthSize > 0)
        {
            // Height is 7/16 of the width, so width 320 gives 140; a height-only spec instead
            // gives a width of 2.2 times the height.
            setMeasuredDimension( widthSize, (int)(widthSize * 0.4375f));
        }
        else if (heightSize > 0)
        {
            setMeasuredDimension( (int)(heightSize * 2.2f), heightSize);
        }
        else
        {
            setMeasuredDimension( widthSize, heightSize);
        }
    }


    protected void setTapHandler(Handler tapHandler)
    {
        this.tapHandler = tapHandler;
        this.awaitingTap = true;
    }
}
