/*
 * Runs as a foreground service that shows either the wall-clock time or a countdown in a small
 * semi-transparent window drawn over other apps. onCreate builds and attaches the floating view
 * once. Each onStartCommand reads the settings from the intent extras, then either posts a
 * repeating Runnable that formats the current time or starts a CountDownTimer that formats the
 * remaining time with TimeSliceFormat, and both write into the same TextView. Touching the clock
 * moves the window, two taps within a second reopen MainActivity, and onDestroy cancels the ticker
 * and removes the view.
 */
package com.example.zx.ftime;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class FTService extends Service {

    private static final String TAG = "FTService";
    private float mTextSize;
    private boolean mIsMillisec;
    private String mFormat;
    private boolean mIsCountDownMode;
    private long mTarTime;
    private long mInterval;
    /**
     * Sent back to MainActivity as the "flag" extra; nothing here assigns it again, so it is
     * always true.
     */
    private boolean mIsStarted = true;
    private CountDownTimer mCountDownTimer;

    CardView mFloatLayout;
    TextView mFloatView;

    WindowManager mWindowManager;
    /**
     * Epoch times of the previous and the latest tap on the clock, compared by the click listener
     * to detect a double tap.
     */
    private long mLastTime;
    private long mCurTime;

    WindowManager.LayoutParams wmParams;

    @Override
    public void onCreate(){
        super.onCreate();
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Goes foreground before the extras are read, using the start id as the notification id.
        improvePriority(startId);

        // Defaults apply when an extra is absent: 10 sp text, seconds accuracy, clock mode, 1000
        // ms ticks and a target time of 0.
        mTextSize = intent.getFloatExtra("textsize", 10.0f);
        mIsMillisec = intent.getBooleanExtra("millisecflag", false);
        mIsCountDownMode = intent.getBooleanExtra("modecountdown", false);
        mInterval = intent.getLongExtra("interval", 1000);
        mTarTime = intent.getLongExtra("targettime", 0);


        mFloatView.setTextSize(mTextSize);
        if (!mIsCountDownMode) {
            Log.i(TAG, "\n ------ 计时模式  -------\n");
            // hh is the 12-hour field, and the trailing Z adds a five-character zone offset such
            // as +0800, which the Runnable strips again so that SSS ends the text.
            if (mIsMillisec)
                mFormat = "hh:mm:ss:SSSZ";
            else
                mFormat = "hh:mm:ss";

            // The first tick comes one interval later, so the view keeps its layout text until
            // then.
            handler.postDelayed(runnable, mInterval);
        } else {
            Log.i(TAG, "\n ------ 倒计时模式  -------\n");
            // Remaining time from now to the target epoch time; e.g. a target 90000 ms ahead with
            // a 1000 ms interval starts near 00:01:30 and counts down, and an interval of 1 makes
            // TimeSliceFormat append milliseconds.
            Long countdown = (mTarTime) - System.currentTimeMillis();
            mCountDownTimer = new CountDownTimer(countdown, mInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String formatedStr = TimeSliceFormat.format(millisUntilFinished, mInterval);
                    mFloatView.setText(formatedStr);
                }

                @Override
                public void onFinish() {

                }
            };

            mCountDownTimer.start();
        }

        // A restart after the process is killed delivers this intent again, so the extras are
        // there.
        return START_REDELIVER_INTENT;
    }

    private void init() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        //设置window type
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）

        wmParams.x = 0;
        wmParams.y = 0;
        // Not focusable, so key input and touches outside the window keep going to the app
        // underneath.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //调整悬浮窗口至左上角
        wmParams.gravity = Gravity.START | Gravity.TOP;
        //设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // About 44% opacity for the whole window.
        wmParams.alpha = 112 / 255f;

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated without a parent; the WindowManager becomes its host when the view is added
        // below.
        mFloatLayout = (CardView) inflater.inflate(R.layout.textviewclock_layout, null);

        mFloatView = (TextView) mFloatLayout.findViewById(R.id.id_clock);

        // Runs once per service instance from onCreate, so later start commands reuse the same
        // view.
        mWindowManager.addView(mFloatLayout, wmParams);

        mFloatView.setClickable(true);
        //双击悬浮窗口打开主界面
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first tap after creation is compared with 0, so it never opens the activity;
                // two taps 600 ms apart do.
                mLastTime=mCurTime;
                mCurTime=System.currentTimeMillis();
                if (mCurTime - mLastTime < 1000) {
                    // NEW_TASK is needed because the activity is started from a service context
                    // rather than an activity.
                    Intent dialogIntent = new Intent(FTService.this, MainActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("flag",mIsStarted);
                    startActivity(dialogIntent);
                }
            }
        });
        //设置监听浮动窗口的触摸移动
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            // Centres the window on the finger for every touch event, so a plain tap also moves
            // it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //getRawX是触摸位置相对于屏幕的坐标，getX是相对于按钮的坐标
                wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth() / 2;
                //减去48作为状态栏的偏移
                wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight() / 2 - 48;
                //刷新
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);

                // Returning false leaves the event unconsumed, so the click listener still
                // receives the taps.
                return false;
            }
        });


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removes the foreground notification.
        stopForeground(true);
        // Ends the clock loop; without it the posted Runnable would keep updating a removed view.
        handler.removeCallbacks(runnable);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mFloatLayout != null) {
            mWindowManager.removeView(mFloatLayout);
        }
    }

    /**
     * Field initialisers run on the main thread, so Runnables posted here run on the UI thread
     * where the TextView may be changed.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Built on each tick from the pattern chosen in onStartCommand.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(mFormat);
            if (!mIsCountDownMode) {
                String curTimeStr = simpleDateFormat.format(System.currentTimeMillis());
                if (mIsMillisec) {
                    //去掉末尾的时区部分
                    curTimeStr = curTimeStr.substring(0, curTimeStr.length() - 5);
                }
                mFloatView.setText(curTimeStr);

                // Reschedules itself every interval until onDestroy removes it.
                handler.postDelayed(this, mInterval);
            }

        }
    };

    private void improvePriority(int id) {

        Intent finalIntent = new Intent(this, MainActivity.class);
        finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finalIntent.putExtra("flag",mIsStarted);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, finalIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Foreground Service")
                .setContentText("Foreground Service Started.")
                .setSmallIcon(R.mipmap.icon_clock48)
                .build();
        // Set on the built notification so that tapping it opens MainActivity with the flag extra.
        notification.contentIntent = pendingIntent;
        startForeground(id, notification);
    }
}
