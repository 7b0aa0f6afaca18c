/*
 * Paints a tiled, rotated text watermark onto a translucent SurfaceView Z-ordered on top of its
 * window. Style comes from XML attributes at construction, or later from updateWaterMarkConfig,
 * which rebuilds the text lines and reapplies the paint. When the surface is created and texts
 * exist, a background thread paints the grid once: drawWaterMarks steps blocks across and down the
 * rotated canvas, and drawWaterTextModule draws each multi-line block. surfaceChanged draws
 * nothing, so config changes appear only after the surface is next created.
 */
package com.dravevo.core.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravevo.core.R;
import com.dravevo.core.model.WaterMarkConfig;
import com.dravevo.core.utils.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WaterMarkView extends SurfaceView implements SurfaceHolder.Callback {
    private int textColor;
    private int textSize;
    private float textAlpha;
    private int dx;
    private int dy;
    private Thread thread;
    private TextPaint textPaint = new TextPaint();
    private List<String> texts = new ArrayList<>();
    private int degrees;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Draws the lines top to bottom from (xStart, yStart), centring each later line under the
     * previous one, and returns the widest line width and total height. Each new baseline sits 1.5
     * previous-line heights lower; e.g. widths 100 then 60 at x=0 put the second line at x = 50 +
     * 0 - 30 = 20.
     */
    private TextBlockSize drawWaterTextModule(int xStart, int yStart, Canvas canvas, List<String> texts) {
        int x = xStart;
        int y = yStart;
        int lastLineTextW = 0;
        int lastLineTextH = 0;
        Rect textBounds = new Rect();
        TextBlockSize textBlockSize = new TextBlockSize();
        int maxTextW = 0;
        for (int i = 0; i < texts.size(); i++) {
            this.textPaint.getTextBounds(texts.get(i), 0, texts.get(i).length(), textBounds);
            if (lastLineTextW == 0) {
                lastLineTextW = textBounds.width();
                lastLineTextH = textBounds.height();
            } else {
                y = y + lastLineTextH + lastLineTextH / 2;
                x = lastLineTextW / 2 + x - textBounds.width() / 2;
                lastLineTextW = textBounds.width();
                lastLineTextH = textBounds.height();
            }
            maxTextW = maxTextW < lastLineTextW ? lastLineTextW : maxTextW;
            canvas.drawText(texts.get(i), x, y, textPaint);
        }
        textBlockSize.setWidth(maxTextW);
        textBlockSize.setHeight(y - yStart + lastLineTextH);
        return textBlockSize;
    }

    private void drawWaterMarks() {
        SurfaceHolder surfaceHolder = this.getHolder();
        int viewWidth = this.getMeasuredWidth();
        int viewHeight = this.getMeasuredHeight();
        // Skips drawing until the view has a measured size, before any canvas is locked.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        Canvas canvas = surfaceHolder.lockCanvas(null);
        int longerSide = viewWidth > viewHeight ? viewWidth : viewHeight;

        canvas.rotate(degrees, viewWidth / 2, viewHeight / 2);   //文字倾斜

        // Both loops start half the size difference before the left or top edge and run past the
        // longer side so the rotated grid reaches the corners; e.g. 400x800 gives x from -200 to
        // under 1000 and y from 0 to under 800.
        for (int y = (viewHeight - longerSide) / 2;
             y < longerSide - (viewHeight - longerSide) / 2; ) {
            canvas.save();
            TextBlockSize textBlockSize = null;
            for (int x = (viewWidth - longerSide) / 2;
                 x < longerSide - (viewWidth - longerSide) / 2; ) {
                textBlockSize = drawWaterTextModule(x, y, canvas, this.texts);
                x = x + textBlockSize.getWidth() + dx;
            }
            // textBlockSize is null only if the inner loop never ran, and y then advances by dy
            // alone.
            y = y + (textBlockSize == null ? 0 : textBlockSize.getHeight()) + dy;
            canvas.restore();
        }
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Reads attributes with defaults of -30 degrees, dimension-resource gaps and colour, 50px text
     * size and 0.3 alpha. It then configures the paint and registers this view for surface
     * callbacks on a translucent, on-top surface so content beneath shows through.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaterMarkView);
        this.degrees = typedArray.getInt(R.styleable.WaterMarkView_wm_degree, -30);
        this.dx = typedArray.getDimensionPixelSize(R.styleable.WaterMarkView_wm_dx,
                getResources().getDimensionPixelSize(R.dimen.wtm_default_dx));
        this.dy = typedArray.getDimensionPixelSize(R.styleable.WaterMarkView_wm_dy,
                getResources().getDimensionPixelSize(R.dimen.wtm_default_dy));
        this.textColor = typedArray.getColor(R.styleable.WaterMarkView_wm_textColor,
                getResources().getColor(R.color.wtm_default_text_color));
        this.textSize = typedArray.getDimensionPixelSize(R.styleable.WaterMarkView_wm_textSize, 50);
        this.textAlpha = typedArray.getFloat(R.styleable.WaterMarkView_wm_alpha, 0.3f);
        typedArray.recycle();

        this.textPaint.setAntiAlias(true);
        this.textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(this.textColor);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setAlpha((int) (textAlpha * 255));  //透明度

        SurfaceHolder surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        this.setZOrderOnTop(true);
    }

    /**
     * Pushes the stored colour, size and alpha into the paint; the setters below only store fields
     * and have no effect on drawing until this runs.
     */
    private void refresh() {
        this.textPaint.setColor(this.textColor);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setAlpha((int) (textAlpha * 255));  //透明度
    }

    public void setTextAlpha(float alpha) {
        this.textAlpha = alpha;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Replaces the list reference, and a null or empty list makes surfaceCreated skip drawing.
     */
    public void setWaterTexts(List<String> texts) {
        this.texts = texts;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (this.texts == null || this.texts.size() <= 0) {
            return;
        }
        // Drawing runs off the UI thread through lockCanvas, once per surface creation.
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                drawWaterMarks();
            }
        });
        this.thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.thread != null) {
            this.thread.interrupt();
        }
    }

    /**
     * Builds the lines from the config texts and appends the current time as yyyy-MM-dd HH:mm and
     * the device ID when enabled. It then sets the colour via Color.parseColor, which throws on an
     * unparseable string, and refreshes the paint. A null text list throws at addAll.
     */
    public void updateWaterMarkConfig(WaterMarkConfig config) {
        List<String> wtmTexts = config.getWtmTexts();
        boolean bOpenDateTimeWTM = config.isShowDateTime();
        boolean bOpenDeviceIdWTM = config.isShowDeviceID();
        String wtmTextColor = config.getWtmColor();
        int wtmTextSize = config.getWtmTextSize();
        float wtmTextAlpha = config.getWtmTransparency();

        List<String> finalTexts = new ArrayList<>();
        finalTexts.addAll(wtmTexts);
        if (bOpenDateTimeWTM) {
            finalTexts.add((new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)).format(new Date(System.currentTimeMillis())));
        }
        if (bOpenDeviceIdWTM) {
            finalTexts.add(SystemUtils.getDevicesID(getContext()));
        }

        this.setWaterTexts(finalTexts);
        this.setTextColor(Color.parseColor(wtmTextColor));
        this.setTextSize(wtmTextSize);
        this.setTextAlpha(wtmTextAlpha);
        this.refresh();
    }

    /**
     * Width and height of one drawn text block, used to step the tiling loops.
     */
    private static class TextBlockSize {
        private int width;
        private int height;

        int getWidth() {
            return width;
        }

        void setWidth(int width) {
            this.width = width;
        }

        int getHeight() {
            return height;
        }

        void setHeight(int height) {
            this.height = height;
        }
    }
}
