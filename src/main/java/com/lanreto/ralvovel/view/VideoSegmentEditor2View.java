/*
 * Two-thumb trimming control that lets the user choose a clip inside a wider window of video and
 * previews each choice on an ExoPlayer. The sliders work in whole seconds over the extended range,
 * while the selection is kept in milliseconds and read back through getSelectedRange. init must
 * run before use: it stores the player and bounds, sizes the sliders through setupSliders, and
 * wires the drag and reset listeners. Those listeners keep start before end, call seekTo to
 * refresh the labels, and move playback relative to the extended start.
 */
package com.lanreto.ralvovel.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.material.slider.Slider;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

public class VideoSegmentEditor2View extends FrameLayout {

    // UI组件
    private Slider sliderStart;
    private Slider sliderEnd;
    private TextView trackerClip;

    private TextView resetBtn;
    private TextView startTimeText;
    private TextView durationText;
    private TextView endTimeText;

    /**
     * Set only by init and dereferenced in seekTo; every path that seeks is wired up inside init.
     */
    private ExoPlayer player;
    /**
     * Selection bounds in milliseconds. Values written from a drag are whole seconds times 1000.
     */
    private long selectedStartTime;
    private long selectedEndTime;

    /**
     * Subtracted from every seek target, so player position 0 is the extended start. The extended
     * end is used only to size the sliders and is not stored.
     */
    private long extendedStartTime;

    /**
     * Kept so that resetTime can restore the selection that init received.
     */
    private long originalStartTime;
    private long originalEndTime;

    public VideoSegmentEditor2View(Context context) {
        super(context);
        initView(context);
    }

    public VideoSegmentEditor2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout into this FrameLayout and binds the child views. Both thumbs label their
     * values as truncated whole seconds.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_segment_editor2, this, true);
        sliderStart = findViewById(R.id.slider_start);
        sliderEnd = findViewById(R.id.slider_end);
        startTimeText = findViewById(R.id.start_time_text);
        durationText = findViewById(R.id.duration_text);
        endTimeText = findViewById(R.id.end_time_text);
        resetBtn = findViewById(R.id.reset_button);
        trackerClip = findViewById(R.id.tracker_clip);

        // 设置滑块格式化器
        sliderStart.setLabelFormatter(value -> formatStartSecond(value));
        sliderEnd.setLabelFormatter(value -> formatEndSecond(value));
    }


    /**
     * Returns the selection in milliseconds, narrowed to int; for example, a 15 s to 30 s clip
     * gives 15000 and 30000.
     */
    public int[] getSelectedRange() {
        return new int[] { (int) selectedStartTime, (int) selectedEndTime };
    }

    // 初始化配置
    public void init(ExoPlayer player, long originalStartTime, long originalEndTime,
                     long extendedStartTime, long extendedEndTime) {
        this.player = player;

        this.originalStartTime = originalStartTime;
        this.originalEndTime = originalEndTime;
        selectedStartTime = originalStartTime;
        selectedEndTime = originalEndTime;
        this.extendedStartTime = extendedStartTime;

        resetBtn.setOnClickListener(v -> resetTime());

        // 使用extendedTime设置滑块范围
        setupSliders(extendedStartTime, extendedEndTime, originalStartTime, originalEndTime);

        // 滑块监听
        sliderStart.addOnChangeListener((slider, value, fromUser) -> {
            // A programmatic setValue reports fromUser as false. Only real drags run this block,
            // so the setSliderValue call inside it does not loop back.
            if (fromUser) {
                int startSec = (int) value;
                // Keeps start strictly before end. For example, with a range of 10 to 40 and end
                // at 20, dragging start to 25 gives newEnd 19, so the selection becomes 19000 ms
                // and the thumb snaps back to 19. If end sits at the minimum, start is held at the
                // minimum and equals end.
                if (sliderEnd.getValue() <= startSec) {
                    float newEnd = sliderEnd.getValue() - 1f;
                    if (newEnd < sliderStart.getValueFrom()) {
                        newEnd = sliderStart.getValueFrom();
                    }
                    selectedStartTime = (long) newEnd * 1000;
                    setSliderValue(sliderStart, newEnd);
                } else {
                    selectedStartTime = (long) startSec * 1000;
                }

                // Tests the raw dragged value, so the merge hint shows whenever the thumb touches
                // the start of the extended range.
                if (value <= sliderStart.getValueFrom()) {
                    trackerClip.setTextColor(Color.parseColor("#E2D92F"));
                    trackerClip.setText("如需合并上一回合，可先删除上一回合，再调整滑块");
                } else {
                    trackerClip.setTextColor(Color.parseColor("#999999"));
                    trackerClip.setText("请滑动滑块分别设置视频的起始时间点");
                }

                // Previews the new start; seekTo also redraws the time labels.
                seekTo(selectedStartTime);
            }
        });

        sliderEnd.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                int endSec = (int) value;
                // Mirror of the start rule. With start at 20, dragging end to 15 gives newStart
                // 21, so the selection end becomes 21000 ms and the thumb moves to 21; the result
                // never goes past the top of the range.
                if (sliderStart.getValue() >= endSec) {
                    float newStart = sliderStart.getValue() + 1f;
                    if (newStart > sliderEnd.getValueTo()) {
                        newStart = sliderEnd.getValueTo();
                    }
                    selectedEndTime = (long) newStart * 1000;
                    setSliderValue(sliderEnd, newStart);
                } else {
                    selectedEndTime = (long) endSec * 1000;
                }

                // Compares against sliderStart's upper bound, which setupSliders makes equal to
                // sliderEnd's.
                if (value >= sliderStart.getValueTo()) {
                    trackerClip.setTextColor(Color.parseColor("#E2D92F"));
                    trackerClip.setText("如需合并下一回合，可先删除下一回合，再调整滑块");
                } else {
                    trackerClip.setTextColor(Color.parseColor("#999999"));
                    trackerClip.setText("请滑动滑块分别设置视频的起始时间点");
                }

                seekTo(selectedEndTime);
            }
        });

        updateTimeInfo();
    }

    /**
     * Truncates the slider's float to whole seconds before formatting; 15.0 becomes 15.
     * formatEndSecond does the same for the end thumb.
     */
    static String formatStartSecond(float value) {
        int currentSecond = (int) value;
        return TimeTransformUtil.formatSecond(currentSecond);
    }

    static String formatEndSecond(float value) {
        int currentSecond = (int) value;
        return TimeTransformUtil.formatSecond(currentSecond);
    }

    /**
     * Restores the milliseconds from init and moves both thumbs to them in seconds. setSliderValue
     * clamps, so an original bound outside the extended range shows at the nearest slider end
     * while the selection keeps the original value.
     */
    void resetTime() {
        selectedStartTime = originalStartTime;
        selectedEndTime = originalEndTime;

        setSliderValue(sliderStart, selectedStartTime / 1000);
        setSliderValue(sliderEnd, selectedEndTime / 1000);

        seekTo(selectedStartTime);
    }

    /**
     * Redraws the labels first, then seeks relative to the extended start; a selection of 15000
     * with an extended start of 10000 seeks to 5000.
     */
    private void seekTo(long position) {
        updateTimeInfo();
        player.seekTo(position - extendedStartTime);
    }

    /**
     * Ignores a null slider, an inverted range and an unchanged value. Otherwise it calls setValue
     * with a value clamped into the slider's range.
     */
    private void setSliderValue(Slider slider, float value) {
        if (slider == null) {
            return;
        }

        float min = slider.getValueFrom();
        float max = slider.getValueTo();

        if (max < min) {
            return;
        }

        // For example, with a range of 10 to 40, a value of 45 becomes 40 and a value of 3 becomes
        // 10.
        float clamped = Math.max(min, Math.min(max, value));
        if (Float.compare(slider.getValue(), clamped) == 0) {
            return;
        }

        slider.setValue(clamped);
    }


    /**
     * Integer division drops each bound's sub-second part, and both sliders get the same range
     * with a step of 1 s.
     */
    private void setupSliders(long extendedStartTime, long extendedEndTime, long originalStartTime, long originalEndTime) {
        int extendedStart = (int) (extendedStartTime / 1000);
        int extendedEnd = (int) (extendedEndTime / 1000);

        // An empty or inverted extended range is widened to one second; 10 to 10 becomes 10 to 11.
        if (extendedEnd <= extendedStart) {
            extendedEnd = extendedStart + 1;
        }

        // 滑块范围基于extendedTime
        sliderStart.setValueFrom(extendedStart);
        sliderStart.setValueTo(extendedEnd);
        sliderStart.setStepSize(1);

        sliderEnd.setValueFrom(extendedStart);
        sliderEnd.setValueTo(extendedEnd);
        sliderEnd.setStepSize(1);

        int originalStart = (int) (originalStartTime / 1000);
        int originalEnd = (int) (originalEndTime / 1000);

        // Clamps the original bounds into the range. For example, an extended range of 10 to 40
        // with an original of 15 to 50 gives start 15 and end 40.
        int startValue = Math.max(extendedStart, Math.min(extendedEnd, originalStart));
        int endValue = Math.max(extendedStart, Math.min(extendedEnd, originalEnd));

        // If clamping leaves end at or before start, end moves one second past start. If start is
        // already at the top, start drops one below it instead; an original of 40 to 40 in a range
        // of 10 to 40 gives 39 to 40.
        if (endValue <= startValue) {
            if (startValue < extendedEnd) {
                endValue = startValue + 1;
            } else {
                startValue = Math.max(extendedStart, extendedEnd - 1);
                endValue = extendedEnd;
            }
        }

        // The millisecond selection is rewritten only when clamping changed the second value, so
        // an original bound that is in range keeps its sub-second part.
        if (originalStart != startValue) {
            selectedStartTime = (long) startValue * 1000;
        }
        if (originalEnd != endValue) {
            selectedEndTime = (long) endValue * 1000;
        }

        setSliderValue(sliderStart, startValue);
        setSliderValue(sliderEnd, endValue);
    }

    /**
     * Truncates both bounds to seconds before subtracting; 15500 and 30900 ms show 15 and 30 and a
     * duration of 15 s.
     */
    private void updateTimeInfo() {
        int start = (int) (selectedStartTime / 1000);
        int end = (int) (selectedEndTime / 1000);

        startTimeText.setText(TimeTransformUtil.formatSecond(start));
        endTimeText.setText(TimeTransformUtil.formatSecond(end));
        durationText.setText("共" + (end - start) + "s");
    }
}
