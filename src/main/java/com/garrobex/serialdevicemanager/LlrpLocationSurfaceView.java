/*
 * Draws a circular plot on a background thread: a crosshair plus one ring per tag from
 * LlrpManager's tag list. surfaceCreated reads the surface size and starts a RenderThread. That
 * thread loops: it locks the canvas, draws the crosshair and then the tags, and posts the frame.
 * surfaceDestroyed stops the thread and waits for it to end. The activity sets scale and
 * rotationAngle from its seek bars, and every frame reads them, so changes show on the next frame
 * drawn.
 */
package com.garrobex.serialdevicemanager;

import app.LlrpManager;
import app.SettingsMarker;

import app.bluetooth.DeviceList;

import app.device.config.AppLog;

import app.weldalia.TagData;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LlrpLocationSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    RenderThread renderThread;
    private SurfaceHolder surfaceHolder;
    /**
     * Start at 1 until surfaceCreated or surfaceChanged supplies the real size.
     */
    int viewWidth = 1, viewHeight = 1;
    float circleRadius = 1.0f, scale=1.0f;
    double rotationAngle = 0.0;
    /**
     * Distance in cm at the circle's edge when scale is 1; it matches the activity's reference
     * radius.
     */
    int baseRadius = 300;
    SettingsMarker listener;
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Context context;

    public LlrpLocationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder(context);
    }

    private void initHolder(Context context) {
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    private void drawCrosshair(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Paints a translucent black layer, alpha 80 of 255, over the canvas before the figures
        // are drawn.
        canvas.drawARGB(80, 0, 0, 0);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xff0000ff);
        // circleRadius is half the smaller side, so the circle and both axes fit the shorter
        // dimension of the surface.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius - 1, paint);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2);
        canvas.drawLine(viewWidth / 2, viewHeight / 2 - circleRadius, viewWidth / 2, viewHeight / 2 + circleRadius, paint);
        canvas.drawLine(viewWidth / 2 - circleRadius, viewHeight / 2, viewWidth / 2 + circleRadius, viewHeight / 2, paint);

        paint.setColor(0xffffffff);
        paint.setAntiAlias(true);        // generate the pixels of the text to be anti-aliased
        // This local scale is the screen density and hides the zoom field of the same name.
        float scale = getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * scale);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("X", viewWidth / 2 + circleRadius - 10, viewHeight / 2 - 5, paint);
        paint.setTextAlign(Paint.Align.RIGHT);

        canvas.drawText("Y", viewWidth / 2 + 30, viewHeight / 2 - circleRadius + 16 * scale, paint);
    }

     private void drawTags(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        int tagLocSize = 0;
        DeviceList tagList = LlrpManager.peekInstance().getTagList();
        if (tagList != null && tagList.size() > 0) {
            paint.setColor(0xffffff00);
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            tagLocSize = tagList.size();

            double sinRatio = Math.sin(Math.toRadians(rotationAngle)),
              cosRatio = Math.cos(Math.toRadians(rotationAngle));
            // Each tag sits on the ray of the antenna that read it (antenna 1 along X, each next one
            // a quarter turn further), turned by the rotation angle. The weaker its RSSI, the further
            // out: -100 dBm or less lies on baseRadius (cm), which the circle shows at scale 1.
            float density = getResources().getDisplayMetrics().density;
            // Example: on a 1080 by 1920 surface circleRadius is 540, so at scale 1 this gives 540
            // * 1 / 300 = 1.8 px per cm.
            float pixelsPerCm = circleRadius * scale / baseRadius;
            for (int i = 0; i < tagLocSize; i++) {
                TagData tag = (TagData) tagList.get(i);
                double antennaAngle = Math.toRadians((tag.antenna - 1) * 90);
                // Continuing the example, a tag with RSSI -50 on antenna 2 lies 50 * 300 / 100 =
                // 150 cm out along 90 degrees. x is then 0 and y is 150, so with no rotation it is
                // drawn 270 px above the centre.
                double distance = Math.min(Math.abs(tag.rssi), 100) * baseRadius / 100.0;
                double x = distance * Math.cos(antennaAngle), y = distance * Math.sin(antennaAngle);
                float tagX = viewWidth / 2 + (float) ((x * cosRatio - y * sinRatio) * pixelsPerCm);
                // y is subtracted because screen y grows downward, which makes positive angles
                // turn counterclockwise on screen.
                float tagY = viewHeight / 2 - (float) ((x * sinRatio + y * cosRatio) * pixelsPerCm);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
                canvas.drawCircle(tagX, tagY, 8 * density, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(1);
                paint.setTextSize(12 * density);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.valueOf(tag.epc), tagX + 10 * density, tagY - 10 * density, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        float scale = getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * scale);
        paint.setColor(0xffffffff);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The count text is anchored at fixed pixel offsets from the bottom-right corner, while
        // its size follows screen density.
        canvas.drawText(String.format("Tags: %d", tagLocSize), viewWidth - 100, viewHeight - 40, paint);
    }

    public float getScale() {
        return scale;
    }

    public void setInterface(SettingsMarker listener) {
        this.listener = listener;
    }

    public void setRotationAngle(double angle) {
        this.rotationAngle = angle;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLog.LOG.write("LlrpLocationSurfaceView.surfaceChanged\n");
        viewWidth = width;
        viewHeight = height;
        // Integer division of the smaller side happens before the float assignment. For example,
        // 1081 by 1920 gives 540.
        circleRadius = Math.min(viewWidth, viewHeight) / 2;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderThread = new RenderThread(getHolder());
        // Replaces the field's initial Paint, so the bitmap filter flag set at declaration is no
        // longer on the paint used for drawing.
        paint = new Paint();
        viewWidth = surfaceHolder.getSurfaceFrame().width();
        viewHeight = surfaceHolder.getSurfaceFrame().height();
        circleRadius = Math.min(viewWidth, viewHeight) / 2;
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop, then joins until the thread ends, retrying after each interrupt. No
        // frame is drawn once this returns and the surface goes away.
        boolean retry = true;
        renderThread.setRunning(false);
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    class RenderThread extends Thread {
        /**
         * volatile so that a stop set from the UI thread is seen by the render loop.
         */
        private volatile boolean running = false;
        private SurfaceHolder holder;

        public RenderThread(SurfaceHolder holderIn) {
            holder = holderIn;
        }

        public void setRunning(boolean run){running = run;}

        @Override
        public void run() {
            Canvas canvas;
            while (running) {
                canvas = null;
                try {
                        // lockCanvas can return null while no surface is available. Both draw
                        // methods then return at once, and the finally block skips posting.
                        canvas = holder.lockCanvas(null);
                        synchronized (holder) {
                           LlrpLocationSurfaceView.this.drawCrosshair(canvas);
                            LlrpLocationSurfaceView.this.drawTags(canvas);
                        }
                } finally{
                    // Posting in finally shows the frame and releases the canvas even if drawing
                    // throws.
                    if(canvas != null){
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}
