/*
 * Shows a countdown to expiredTime as hours, minutes and seconds across six digit views. A Handler
 * on the thread that builds the view runs updateTimer, which redraws the digits and posts itself
 * again about every 0.9 seconds until cleanup removes it. The time left comes from
 * GameContext.now() on each tick, so setExpiredTime takes effect on the next redraw.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.S8LayoutInflater;

public class TimerView extends FrameLayout {

    /**
     * Compared with GameContext.now() each tick; the arithmetic below treats the difference as
     * seconds.
     */
    protected int expiredTime;

    public TimerView(Context context) {
        super(context);
        this.init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super( context, attrs );
        this.init();
    }

    protected TextView timerTexts[];

    public void init() {
        Context context = this.getContext();
        Resources resources = this.getResources();
        String packageName = context.getPackageName();

        LayoutInflater li = S8LayoutInflater.getInflater(context);
        li.inflate(R.layout.timer_view, this, true);

        // Digit views timer_text_1 to timer_text_6 go into indices 0 to 5: seconds at 0 and 1,
        // minutes at 2 and 3, hours at 4 and 5.
        timerTexts = new TextView[6];
        for(int i = 0; i < 6; i++) {
            timerTexts[i] = (TextView) this.findViewById(resources.getIdentifier("timer_text_" + (i+1), "id", packageName));
        }

        // Removing first ensures a repeated init never leaves two tick loops running.
        this.tickHandler.removeCallbacks(updateTimer);
        this.tickHandler.post(updateTimer);
    }

    public void cleanup()
    {
        // Must be called when the view is done. The runnable reposts itself forever otherwise.
        tickHandler.removeCallbacks(updateTimer);
    }

    public void setExpiredTime(int newTime)
    {
        expiredTime = newTime;
    }

    /**
     * Field initializers run before the constructor body, so both fields exist when init posts the
     * runnable.
     */
    private Handler tickHandler = new Handler();
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            // A past expiry shows all zeros instead of negative digits.
            int timeLeft = expiredTime - GameContext.instance().now();
            if (timeLeft < 0)
                timeLeft = 0;

            int numberValue, remainder;

            // The hours have two digits: 100 or more hours show as 99.
            numberValue = Math.min(timeLeft / 3600, 99);
            // For 3725 seconds left: hours 1, remainder 125, minutes 2, seconds 5. The display
            // reads 01:02:05.
            setNumberText(numberValue, timerTexts, 4);
            remainder = timeLeft % 3600;

            numberValue = remainder / 60;
            setNumberText(numberValue, timerTexts, 2);
            // Seconds come from the full time left. Taking it modulo 60 gives the same result as
            // the hour remainder would.
            remainder = timeLeft % 60;

            numberValue = remainder;
            setNumberText(numberValue, timerTexts, 0);
            // Schedule tick event
            tickHandler.postDelayed(this, 900);
        }
    };

    /**
     * Writes the ones digit to index and the tens digit to index + 1, so 7 shows as 0 and 7.
     * Callers keep the number under 100 so it fits two digits.
     */
    protected static void setNumberText(int number, TextView[] numberTexts, int index)
    {
        int numberValue = number % 10;
        numberTexts[index].setText(String.valueOf(numberValue));

        numberValue = number / 10;
        numberTexts[index + 1].setText(String.valueOf(numberValue));
    }
}
