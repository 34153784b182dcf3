/*
 * Draws a strip of thumbnails, each in an equal-width slot across the view, with a translucent
 * selected range and two handles over it. Positions are kept in frame units. A pixel x equals
 * position × (width ÷ frame count), which both onDraw and the touch code compute. Touching within
 * 20 px of a handle starts a drag. Each move clamps and redraws the range, and lifting the finger
 * after a drag reports the range to the listener.
 */
package com.lanreto.ralvovel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TimelineView extends View {

    private static final String TAG = "TimelineView";

    private List<Bitmap> mThumbnails = new ArrayList<>();
    private int mTotalFrames = 0;

    private Paint mFramePaint;
    private Paint mSelectorPaint;

    /**
     * Maps each frame index to its slot on screen. It is cleared and rebuilt on every draw.
     */
    private SparseArray<RectF> mFrameRects = new SparseArray<>();

    // 拖动相关的位置和约束（以帧为单位）
    private float mStartPos = 0; // 起始帧位置
    /**
     * Positions may be fractional, e.g. 12.5 is halfway through frame 12.
     */
    private float mEndPos = 1000; // 结束帧位置
    /**
     * onTouchEvent keeps at least this many frames between start and end while either handle is
     * dragged.
     */
    private float mMinDuration = 100; // 最小时长约束
    private float mMaxDuration = 1000; // 最大时长约束

    private boolean isDraggingStart = false;
    private boolean isDraggingEnd = false;

    private RectF mStartHandleRect = new RectF();
    private RectF mEndHandleRect = new RectF();

    private OnTimeRangeSelectedListener mListener;

    public interface OnTimeRangeSelectedListener {
        void onTimeRangeSelected(long startTimeUs, long endTimeUs);
    }

    public void setOnTimeRangeSelectedListener(OnTimeRangeSelectedListener listener) {
        mListener = listener;
    }
    public TimelineView(Context context) {
        super(context);
        init();
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mFramePaint = new Paint();
        mSelectorPaint = new Paint();
        mSelectorPaint.setColor(Color.parseColor("#AA33B8FF"));
        mSelectorPaint.setStyle(Paint.Style.FILL);
        setBackgroundColor(Color.BLACK);
    }

    public void setThumbnails(List<Bitmap> thumbnails) {
        this.mThumbnails = thumbnails;
        // The frame count is taken at this call, so it drives the slot width until setThumbnails
        // is called again.
        this.mTotalFrames = thumbnails.size();
        invalidate(); // 强制重绘视图
    }

    /**
     * Values are stored as given. Clamping only happens while dragging.
     */
    public void setTimeRange(float startPos, float endPos) {
        this.mStartPos = startPos;
        this.mEndPos = endPos;
        invalidate();
    }

    private float xToPos(float x) {
        // With width 800 and 40 frames each frame is 20 px wide, so x = 300 maps to position 15.
        float frameWidth = (float) getWidth() / mTotalFrames;
        return x / frameWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mThumbnails == null || mThumbnails.isEmpty()) {
            return;
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float frameWidth = (float) viewWidth / mTotalFrames;

        // 1. 绘制背景帧
        mFrameRects.clear();
        for (int i = 0; i < mThumbnails.size(); i++) {
            Bitmap bitmap = mThumbnails.get(i);
            float left = i * frameWidth;
            float right = left + frameWidth;
            RectF frameRect = new RectF(left, 0, right, viewHeight);
            mFrameRects.put(i, frameRect);
            // A null source rect scales the whole bitmap into its slot, whatever the bitmap's own
            // size.
            canvas.drawBitmap(bitmap, null, frameRect, mFramePaint);
        }

        // 2. 绘制选择区域
        float startXPos = mStartPos * frameWidth;
        float endXPos = mEndPos * frameWidth;
        canvas.drawRect(startXPos, 0, endXPos, viewHeight, mSelectorPaint);

        // 3. 绘制拖动句柄
        mStartHandleRect.set(startXPos - 10, 0, startXPos + 10, viewHeight);
        mEndHandleRect.set(endXPos - 10, 0, endXPos + 10, viewHeight);
        Paint handlePaint = new Paint();
        handlePaint.setColor(Color.RED);
        canvas.drawRect(mStartHandleRect, handlePaint);
        handlePaint.setColor(Color.BLUE);
        canvas.drawRect(mEndHandleRect, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // The start handle is tested first, so when both handles are within 20 px the
                // start one is dragged.
                if (Math.abs(x - mStartPos * (getWidth() / (float)mTotalFrames)) < 20) {
                    isDraggingStart = true;
                } else if (Math.abs(x - mEndPos * (getWidth() / (float)mTotalFrames)) < 20) {
                    isDraggingEnd = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDraggingStart) {
                    // Start is clamped to [0, end − min]. E.g. end 500, min 100 and a drag to 450
                    // give start 400.
                    mStartPos = Math.max(0, Math.min(mEndPos - mMinDuration, xToPos(event.getX())));
                } else if (isDraggingEnd) {
                    // End is clamped to [start + min, frame count]. E.g. 40 frames and a drag to
                    // position 55 give end 40.
                    mEndPos = Math.min(mTotalFrames, Math.max(mStartPos + mMinDuration, xToPos(event.getX())));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                boolean wasDragging = isDraggingStart || isDraggingEnd;
                isDraggingStart = false;
                isDraggingEnd = false;
                if (mListener != null && wasDragging) {
                    // Positions are multiplied by 1000, e.g. 12.5 becomes 12500. A tap that
                    // started no drag reports nothing.
                    long startUs = (long) (mStartPos * 1000);
                    long endUs = (long) (mEndPos * 1000);
                    mListener.onTimeRangeSelected(startUs, endUs);
                }
                break;
        }
        // Returning true for every event keeps this view receiving the MOVE and UP events of the
        // gesture.
        return true;
    }
    // --- 核心缩略图参数 ---
    private int mThumbnailWidth = 80;  // 每帧缩略图的宽度系数
    private int mThumbnailHeight = 45; // 每帧缩略图的高度
}
