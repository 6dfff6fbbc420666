package com.rentevio.smartclass.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.sddkt.smartclass.student.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LockScreenActivity extends BaseActivity {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.US);

    private String[] weekNames;

    private TextView timeView;
    private TextView dateView;

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    private void updateClock() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7; this maps Monday to 0 and Sunday to 6 (Sunday:
        // 1-1=0, set to 7, minus 1 = 6), so R.array.week needs seven entries starting with Monday.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekIndex == 0) {
            weekIndex = 7;
        }
        weekIndex -= 1;
        // Hour is unpadded, minute padded: 9:05.
        timeView.setText(hour + (minute < 10 ? ":0" : ":") + minute);
        dateView.setText(formatDate() + ' ' + weekNames[weekIndex]);
    }

    private String formatDate() {
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * The back key is swallowed so this screen cannot be dismissed with it.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_lock_screen);
        timeView = findViewById(com.stfalcon.chatkit.R.id.time);
        dateView = findViewById(R.id.date);

        Resources res = getResources();
        weekNames = res.getStringArray(R.array.week);

        findViewById(R.id.divider).setAlpha(0.3f);
        // Fills the clock immediately; ticks only arrive once a minute.
        updateClock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume.
        this.unregisterReceiver(timeTickReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered at runtime.
        filter.addAction(Intent.ACTION_TIME_TICK);
        this.registerReceiver(timeTickReceiver, filter);
    }
}
