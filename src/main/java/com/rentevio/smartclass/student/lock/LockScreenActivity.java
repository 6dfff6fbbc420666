/*
 * Full-screen lock page that shows the current time and the long date with a weekday name. It also
 * swallows the volume and back keys so the page cannot be dismissed or used to change the volume.
 * onCreate binds the views and draws once, then a time-tick receiver redraws every minute between
 * onResume and onPause.
 */
package com.rentevio.smartclass.student.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.student.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LockScreenActivity extends BaseActivity {

    private TextView timeTextView;
    private TextView dateTextView;
    private String[] week;

    /**
     * Redraws on each ACTION_TIME_TICK, which the system sends once a minute.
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
        setContentView(R.layout.student__activity_lock_screen);

        timeTextView = findViewById(R.id.time);
        dateTextView = findViewById(R.id.date);

        week = getResources().getStringArray(R.array.student__week);

        {
            View divider = findViewById(R.id.divider);
            divider.setAlpha(0.3f);
        }

        updateCurrentTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Registered here and removed in onPause so the pair stays balanced, since unregistering a
        // receiver that is not registered throws.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private void updateCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        // Calendar numbers the days Sunday 1 to Saturday 7, and these steps map Monday to 0 and
        // Sunday to 6, so the week array must start at Monday and hold seven names. For Sunday,
        // 1-1=0 becomes 7 and then 6; for Wednesday, 4-1=3 becomes 2.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0) day = 7;
        day -= 1; // 转化到 0~6 范围

        // Only the minutes are padded, so 9 and 5 give "9:05" and 14 and 30 give "14:30".
        String timeText = hour + (min < 10 ? ":0" : ":") + min;
        String dateText = today() + " " + week[day];

        timeTextView.setText(timeText);
        dateTextView.setText(dateText);
    }

    /**
     * 返回按当前区域格式化的长日期
     */
    private String today() {
        return SimpleDateFormat.getDateInstance(DateFormat.LONG).format(Calendar.getInstance().getTime());
    }

    /**
     * 拦截音量控制键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) return true;
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * 禁止使用返回键来关闭锁屏页面
     */
    @Override
    public void onBackPressed() {
    }
}
