/*
 * Plays the animated GIF named by the android:src attribute by decoding it once with Movie and
 * drawing the current frame in onDraw. init decodes at construction, onMeasure derives the scale
 * from the given width, and onDraw applies that scale and invalidates itself so frames keep
 * advancing.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {

    /**
     * 用于获取gif资源Id
     */
    private int resourceId;
    /**
     * 读取Gif图片类
     */
    private Movie movie;
    /**
     * 开始播放的时间
     */
    private long startTime;
    /** 命名空间 */
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
    /** 显示比例*/
    private float scale;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Forces a software layer so Movie frames are drawn through a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //为了获取gif资源Id
        resourceId = attrs.getAttributeResourceValue(NAMESPACE, "src", 0);
        try (InputStream gif = getResources().openRawResource(resourceId)) {
            movie = Movie.decodeStream(gif);
        } catch (IOException e) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If decoding failed, movie is null and the view measures to its minimum size and draws
        // nothing.
        if (movie != null) {
            int w = movie.width();
            int h = movie.height();
            int sizew = MeasureSpec.getSize(widthMeasureSpec);
            // Keeps the GIF's aspect ratio at the given width: a 100x50 GIF in a 200 px spec gives
            // scale 2 and height 100.
            scale = 1f * sizew / w;
            setMeasuredDimension(sizew, (int) (h * scale));
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();
        // The clock starts on the first draw, so playback begins when the view first appears.
        if (startTime == 0) {
            startTime = now;
        }
        if (movie != null) {
            int duration = movie.duration();
            // A zero duration becomes 1000 ms so the modulo below never divides by zero.
            if (duration == 0) {
                duration = 1000;
            }
            // Loops playback: for a 1200 ms GIF, 3000 ms after the start shows the frame at 600
            // ms.
            int relTime = (int) ((now - startTime) % duration);
            // 设置要显示的帧
            movie.setTime(relTime);
            canvas.save();
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Requests the next draw at once so frames advance continuously; super.onDraw is not
            // called, so only movie frames appear.
            invalidate();
        }
    }

}
