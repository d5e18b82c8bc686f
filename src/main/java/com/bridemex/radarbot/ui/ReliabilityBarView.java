/*
 * Four coloured segments show a reliability level. The segment at index level-1 is drawn at full
 * opacity, and the others fade more the farther they are from it. A level can be set at once, or
 * stepped one unit per tick by a java.util.Timer, whose background thread changes the current
 * level and posts the repaint to the main looper. The timer cancels itself when the current level
 * reaches the target.
 */
package com.bridemex.radarbot.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ThemeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ReliabilityBarView extends LinearLayout {

    /**
     * Used for the preview in the layout editor; at run time ThemeUtils supplies the colours.
     */
    public static final int[]   SEGMENT_COLORS = new int[]{0xFFFF1010, 0xFFFF8000, 0xFFFFFF33, 0xFF99FF33};

    private long                animationDelay = 200;
    private int                 currentLevel;
    private int                 reliabilityLevel;
    private View[]              segments;
    private Timer               timer;


    public ReliabilityBarView(Context context) {
        super(context);
        init(context);
    }

    public ReliabilityBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReliabilityBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ReliabilityBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.reliability_bar, this, true);
        segments = new View[4];
        segments[0] = findViewById(R.id.segment0);
        segments[1] = findViewById(R.id.segment1);
        segments[2] = findViewById(R.id.segment2);
        segments[3] = findViewById(R.id.segment3);

        applySegmentColors();
    }

    private void applySegmentColors() {
        for(int i=0; i<segments.length; ++i) {
            float fact;
            // Example with currentLevel 3: index 2 gets full alpha 255, index 3 gets 0.3-0.06*1 =
            // 0.24 and alpha 61, and index 0 gets 0.18 and alpha 45. At level 0 no index matches,
            // so all four segments are faded.
            if(i == currentLevel-1) {
                fact = 1;
            }
            else {
                fact = 0.3f - (0.06f * Math.abs(currentLevel-1 - i));
            }

            int globalColor = isInEditMode() ? SEGMENT_COLORS[i] : ThemeUtils.getReliabilityColor(i + 1);
            int alpha = ((int)(fact*255)) << 24;
            // & binds tighter than |, so the colour's RGB is kept and its alpha is replaced by the
            // faded one before the multiply filter is applied.
            segments[i].getBackground().getCurrent().setColorFilter(globalColor & 0x00FFFFFF | alpha, PorterDuff.Mode.MULTIPLY);
        }
    }

    public int getReliabilityLevel() {
        return reliabilityLevel;
    }

    public void setReliabilityLevel(int reliabilityLevel) {
        setLevel(reliabilityLevel, false);
    }

    public void setLevel(int reliabilityLevel, boolean animate) {
        this.reliabilityLevel = reliabilityLevel;

        if(animate) {
            // While a timer is already running, a new target just replaces reliabilityLevel and
            // the running timer steps toward it; no second timer is started.
            if(timer == null) {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        stepTowardLevel();
                    }
                };

                timer = new Timer();
                // The first step comes after 200 ms and then one every 200 ms, so going from 0 to
                // 4 takes four ticks.
                timer.schedule(task, animationDelay, animationDelay);
            }
        }
        else {
            currentLevel = reliabilityLevel;
            applySegmentColors();
        }
    }

    private void stepTowardLevel() {
        if(currentLevel < reliabilityLevel) {
            currentLevel++;
        }
        else if(currentLevel > reliabilityLevel) {
            currentLevel--;
        }

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                applySegmentColors();
            }
        });

        if(currentLevel == reliabilityLevel) {
            timer.cancel();
            timer = null;
        }
    }
}
