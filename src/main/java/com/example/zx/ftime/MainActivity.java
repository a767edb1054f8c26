/*
 * Settings screen that starts and stops FTService. The user picks clock or countdown mode, seconds
 * or milliseconds accuracy and a text size from a seek bar, and a preview TextView shows the
 * chosen size and format. Choosing countdown mode opens a time picker whose listener stores a
 * target time for today. Checking the check box packs these choices into intent extras and starts
 * the service, unchecking stops it, and onResume brings the check box and the enabled state of the
 * controls in line with whether the service is actually running.
 */
package com.example.zx.ftime;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "FloatTime";

    private CheckBox mCheckBox;
    private RadioGroup mMode;
    private RadioButton mMode1;
    private RadioButton mMode2;
    private RadioGroup mAccuracy;
    private RadioButton mAccuracy1;
    private RadioButton mAccuracy2;
    private SeekBar mSize;
    private float mDefaultSize;
    private TextView mClock;
    /**
     * Whether this screen believes the service runs; guards against a second startService and is
     * overwritten from the running-service list in onResume.
     */
    private boolean isStarted=false;
    private Intent mIntent;
    private boolean isMilliSec=false;
    /**
     * Tick length sent to the service: 1 for millisecond accuracy, 1000 for seconds; only
     * onCheckedChanged assigns it.
     */
    private Long mInterval;
    TimePickerDialog mTimePicker=null;

    /**
     * Countdown target, set on every time-picker confirmation, even when the chosen time has
     * already passed.
     */
    private Date mTarDate;

    private TimePickerDialog.OnTimeSetListener timeSetListener=new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            int newHOD;
            // Midnight 00:00 becomes hour 24, which the lenient Calendar rolls into 00:00 of the
            // next day, so picking midnight counts down to the end of today rather than to a past
            // time.
            if(hourOfDay == 0 && minute == 0){
                newHOD = hourOfDay + 24;
            }
            else{
                newHOD = hourOfDay;
            }
            // A new DatePicker starts at the current date, so the target is the chosen time on
            // today's date.
            DatePicker date=new DatePicker(getApplicationContext());
            // Seconds and milliseconds keep the current values from getInstance, since set only
            // replaces year through minute.
            Calendar cal= Calendar.getInstance();
            cal.set(date.getYear(),date.getMonth(),date.getDayOfMonth(),newHOD,minute);
            mTarDate=cal.getTime();
            Long delta=mTarDate.getTime()-System.currentTimeMillis();
            if(delta>0) {

                // Brings the preview back to the millisecond format when that accuracy is chosen.
                if(mInterval == 1){
                    mClock.setText("00:00:00:000");
                }
                // E.g. delta 5430000 ms gives 01:30:30; cutting at the last colon leaves 01:30,
                // and the replace and the append turn it into an hours-and-minutes phrase.
                String message=TimeSliceFormat.format(delta,1000);
                message=message.substring(0,message.lastIndexOf(":"));
                message=message.replace(":","小时");
                message=message+"分";
                Log.i(TAG,"对比："+message+"\n");
                Toast.makeText(getApplicationContext(), "设置成功！剩余："+message, Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getApplicationContext(),"时间设置错误！",Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
//        检查当前服务是否已经开启
        isStarted=getIntent().getBooleanExtra("flag",false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        toolbar.setLogo(getResources().getDrawable(R.mipmap.icon_clock48));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getWidgetInstance();
        PreferenceUtils.firstTimeTips(this);
//        获取TextView的默认文字大小
        mDefaultSize = mClock.getTextSize();
        mClock.setBackgroundColor(0xFFFFFFFF);
        mClock.setTextSize(PreferenceUtils.px2sp(getApplicationContext(), mDefaultSize * 1.5f));
        mIntent = new Intent(this, FTService.class);
        // Reused by onCheckboxChanged to ask again for a time; a radio selection builds its own
        // dialog.
        mTimePicker=new TimePickerDialog(this,timeSetListener,0,0,true);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.this. onCheckboxChanged(isChecked);
            }
        });

        // Both radio groups share one handler, which recomputes accuracy and may open the time
        // picker.
        mMode.setOnCheckedChangeListener(this);
        mAccuracy.setOnCheckedChangeListener(this);

        mSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "progress:" + progress + "\n");
                // Size grows linearly from 1x to 2x the default; with a max of 100, progress 50
                // gives 1.5x, the same as the starting preview.
                float num = (float) progress / (float) seekBar.getMax();
                float newSize = mDefaultSize * (1 + num);
                mClock.setTextSize(PreferenceUtils.px2sp(getApplicationContext(), newSize));
                Log.i(TAG, newSize + "\n");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // getPackageName gives the application id, which equals the Java package here, so the
        // string matches FTService's class name.
        boolean isRunning= isServiceRunning(getApplicationContext(),getPackageName()+".FTService");
        Log.i(TAG, Boolean.toString(isRunning));
        isStarted=isRunning;
        if(!isRunning) {
            mCheckBox.setText("未开启");
            setWidgetClickable(true);
        }
        else{
            // setChecked fires the check box listener only when the state changes, and because
            // isStarted is already true, onCheckboxChanged does not start the service again.
            mCheckBox.setChecked(true);mCheckBox.setText("已开启");
            setWidgetClickable(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Handles both radio groups; current is the newly checked button of whichever group
        // changed.
        RadioButton current = (RadioButton) findViewById(checkedId);
        // Accuracy is read from mAccuracy1 on every change, so a mode change also resets the
        // interval and the preview text.
        if (!mAccuracy1.isChecked()) {
//                精度 ms
            mInterval = 1L;
            isMilliSec=true;
            mClock.setText("00:00:00:000");
        } else {
//                精度 1s
            mInterval = 1000L;
            isMilliSec=false;
            mClock.setText("00:00:00");
        }

        // Only selecting countdown mode opens the picker; changing accuracy while countdown is
        // selected does not.
        if(mMode2 == current){
            TimePickerDialog tpd=new TimePickerDialog(this,timeSetListener,0,0,true);
            tpd.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=false;
        int id = item.getItemId();

        // Returns true only for the two handled items, so other items get the default handling.
        if (id == R.id.id_help) {
            AlertDialog.Builder helpDia=new AlertDialog.Builder(this);
            helpDia.setTitle("帮助");
            helpDia.setMessage("1.悬浮窗口不能显示？\n  需要在系统设置或权限管理中启用悬浮窗口\n" +
                    "2.请确保安卓设备的系统时间正确\n" +
                    "3.双击悬浮窗口可打开主界面");
            helpDia.show();
            ret=true;
        }else if(id==R.id.id_about){
            AlertDialog.Builder aboutDia=new AlertDialog.Builder(this);
            aboutDia.setTitle("关于");
            aboutDia.setMessage("版本号：v1.0.0\n日期：2016.02.25");
            aboutDia.show();
            ret=true;
        }

        return ret;
    }

    /**
     * Called from the check box listener, including when this method or onResume changes the check
     * state itself.
     */
    public void onCheckboxChanged(boolean isChecked) {
        if (isChecked) {
            mCheckBox.setText("已开启");
            this.setWidgetClickable(false);
            // Same size formula as the seek bar listener, so the service shows the size previewed
            // here.
            float theSize = PreferenceUtils.px2sp(getApplicationContext(),
                    mDefaultSize * (1 + (float) mSize.getProgress() / (float) mSize.getMax()));
            Log.i(TAG, "intent size:" + theSize + "\n");
            mIntent.putExtra("textsize", theSize);
            mIntent.putExtra("millisecflag", isMilliSec);
            mIntent.putExtra("modecountdown", mMode2.isChecked());
            mIntent.putExtra("interval",mInterval);
            // The countdown starts only with a target still in the future; otherwise the picker
            // reopens and the check box is reset.
            if(mMode2.isChecked()){
                if (mTarDate != null) {
                    mIntent.putExtra("targettime",mTarDate.getTime());
                }
                if(mTarDate != null && mTarDate.getTime()>System.currentTimeMillis()){
                    // isStarted prevents a second start while the service already runs.
                    if(!isStarted) {
                        startService(mIntent);
                        isStarted=true;
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"请重新选择时间",Toast.LENGTH_SHORT).show();
                    mTimePicker.show();
                    // Unchecking re-enters this method through the listener and runs the else
                    // branch, which calls stopService.
                    mCheckBox.setChecked(false);
                    mCheckBox.setText("未开启");
                    this.setWidgetClickable(true);
                }
            }
            else if (mMode1.isChecked()) {
                if(!isStarted) {
                    startService(mIntent);
                    isStarted=true;
                }
                this.setWidgetClickable(false);
                mCheckBox.setText("已开启");
            }
        } else {
            mCheckBox.setText("未开启");
            this.setWidgetClickable(true);
            // Stops the service by its component; the extras in mIntent play no part here.
            stopService(mIntent);
            isStarted=false;
        }
    }

    public void getWidgetInstance() {
        mCheckBox = (CheckBox) findViewById(R.id.id_check_time);
        mMode = (RadioGroup) findViewById(R.id.id_mode);
        mMode1 = (RadioButton) findViewById(R.id.id_mode_1);
        mMode2 = (RadioButton) findViewById(R.id.id_mode_2);
        mAccuracy = (RadioGroup) findViewById(R.id.id_accuracy);
        mAccuracy1 = (RadioButton) findViewById(R.id.id_accuracy_1);
        mAccuracy2 = (RadioButton) findViewById(R.id.id_accuracy_2);
        mSize = (SeekBar) findViewById(R.id.id_size);
        mClock = (TextView) findViewById(R.id.id_clock);
    }

    /**
     * Locks the mode, accuracy and size controls while the service runs, since the service reads
     * these settings only from the intent it is started with.
     */
    public void setWidgetClickable(boolean clickable) {
        if (clickable) {
            mMode1.setEnabled(true);
            mMode2.setEnabled(true);
            mAccuracy1.setEnabled(true);
            mAccuracy2.setEnabled(true);
            mSize.setEnabled(true);
        } else {
            mMode1.setEnabled(false);
            mMode2.setEnabled(false);
            mAccuracy1.setEnabled(false);
            mAccuracy2.setEnabled(false);
            mSize.setEnabled(false);
        }
    }

    /**
     * Scans at most 50 running services for an exact class-name match, returning false early on an
     * empty list.
     */
    public static boolean isServiceRunning(Context context,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(50);
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
            if ((serviceList.get(i).service.getClassName()).equals(className)) {
                isRunning = true;

                break;
            }
        }
        return isRunning;
    }
}
