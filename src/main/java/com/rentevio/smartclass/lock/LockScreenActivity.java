/*
 * Shows a lock page with the current time and a long-style date followed by the weekday name. The
 * text is drawn once in onCreate and then redrawn on each ACTION_TIME_TICK while the activity is
 * resumed. The back key and both volume keys are swallowed; any other key goes to the base class.
 */
package com.rentevio.smartclass.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rentevio.smartclass.BaseActivity;
import com.sddkt.smartclass.student.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LockScreenActivity extends BaseActivity {
    private TextView timeTextView, dateTextView;

    private String[] week;

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered in code, which is why this
     * receiver is registered at runtime.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCurrentTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_lock_sddkt);
        timeTextView = findViewById(R.id.time);
        dateTextView = findViewById(R.id.date);
        week = getResources().getStringArray(R.array.student__week);
        findViewById(R.id.divider).setAlpha(0.3f);
        // Draws the text at once, because the first tick only arrives at the next minute boundary.
        updateCurrentTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Registered in onResume and unregistered in onPause, so each pair stays balanced and no
        // ticks are handled while paused.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private void updateCurrentTime() {
        final Calendar calendar = Calendar.getInstance();
        final int h = calendar.get(Calendar.HOUR_OF_DAY);
        final int m = calendar.get(Calendar.MINUTE);
        // Maps Calendar's Sunday=1..Saturday=7 to a Monday-first index 0..6. For example,
        // Wednesday is 4, which becomes 3 and then 2, and Sunday is 1, which becomes 0, then 7,
        // then 6. The week array needs at least seven entries.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w == 0) {
            w = 7;
        }
        w--;
        // Minutes are zero-padded and hours are not, so 9:05 becomes "9:05" and 14:30 becomes
        // "14:30".
        final String time = h + (m < 10 ? ":0" : ":") + m;
        final String date = today() + " " + week[w];
        timeTextView.setText(time);
        dateTextView.setText(date);
    }

    private String today() {
        final Calendar now = Calendar.getInstance();
        // Uses the long date style of the default locale.
        final DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        return sdf.format(now.getTime());
    }

    @Override
    public void onBackPressed() {
        //nothing to do
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // Returning true consumes the volume keys so they do not change the volume while the
            // screen is locked.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
