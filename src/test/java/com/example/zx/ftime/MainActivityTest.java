/*
 * Exercises the settings screen under Robolectric by clicking its real views and reading back the
 * started service intents, toasts and dialogs through shadows. It also provides static helpers
 * (at, open, checkBox, pickCountdown, pick) that FTServiceTest imports, so both suites build their
 * service intents the same way. Before each test the clock is set to 10:00 on a fixed day, and the
 * countdown tests compute the time left from that instant. The last two tests call
 * TimeSliceFormat.format and PreferenceUtils.px2sp directly.
 */
package com.example.zx.ftime;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Robolectric's clock starts in 1970; a device's clock is right (help dialog, point 2). */
    @Before
    public void setClockToTenInTheMorning() {
        // Every countdown expectation below is measured from this 10:00.
        SystemClock.setCurrentTimeMillis(at(10, 0));
    }

    /**
     * Builds an instant on one fixed day in the default time zone, so at(11, 30) minus at(10, 0)
     * is exactly 5,400,000 ms.
     */
    static long at(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        // Without clear(), the current seconds and milliseconds from getInstance would carry into
        // the result.
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, 16, hourOfDay, minute);
        return cal.getTimeInMillis();
    }

    static MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so onResume and the
        // first-launch tips have already run when the test gets the activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Intent checkBox(MainActivity activity) {
        ((CheckBox) activity.findViewById(R.id.id_check_time)).performClick();
        // Returns the next service intent the click started, or null when none was started, as in
        // the refused-countdown test; after an unchecking click, callers ignore the result.
        return shadowOf(activity).getNextStartedService();
    }

    static TimePickerDialog pickCountdown(MainActivity activity, int hourOfDay, int minute) {
        ((RadioButton) activity.findViewById(R.id.id_mode_2)).performClick();
        // Choosing countdown mode shows a TimePickerDialog, which is taken here as the most
        // recently shown dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        pick(picker, hourOfDay, minute);
        return picker;
    }

    static void pick(TimePickerDialog picker, int hourOfDay, int minute) {
        picker.updateTime(hourOfDay, minute);
        // Pressing the positive button directly makes the dialog report the time just set to its
        // time-set listener.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static float clockSize(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.id_clock)).getTextSize();
    }

    private static String clockText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.id_clock)).getText().toString();
    }

    @Test
    public void opensWithLogoOptionsAndPreviewAtOneAndAHalfTimes() {
        MainActivity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.id_toolbar);
        // Checks that the toolbar logo was created from the clock icon resource.
        assertEquals(R.mipmap.icon_clock48, shadowOf(toolbar.getLogo()).getCreatedFromResId());
        CheckBox box = (CheckBox) activity.findViewById(R.id.id_check_time);
        assertFalse(box.isChecked());
        assertEquals("未开启", box.getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.id_mode_1)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.id_accuracy_1)).isChecked());
        // Progress 50 gives 30 px, which is 1.5 times the 20 px base; progress 0 gives 1 times and
        // the maximum gives 2 times, as the next test shows.
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.id_size)).getProgress());
        // The layout gives the preview 20sp, 20px at the default density.
        assertEquals(30f, clockSize(activity), 0.01f);
    }

    @Test
    public void showsTipsOnFirstLaunchOnly() {
        open();
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        open();
        // The second open shows no new dialog, because the first launch already wrote false under
        // firsttime in SharedPreferences, which persist within one test.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void seekBarSizesPreviewFromOnceToTwiceTheDefault() {
        MainActivity activity = open();
        SeekBar size = (SeekBar) activity.findViewById(R.id.id_size);
        size.setProgress(0);
        assertEquals(20f, clockSize(activity), 0.01f);
        size.setProgress(size.getMax());
        assertEquals(40f, clockSize(activity), 0.01f);
    }

    @Test
    public void accuracySetsPreviewAndTheIntervalSent() {
        MainActivity activity = open();
        ((RadioButton) activity.findViewById(R.id.id_accuracy_2)).performClick();
        // Accuracy 2 switches the preview to the hh:mm:ss:SSS shape.
        assertEquals("00:00:00:000", clockText(activity));
        Intent started = checkBox(activity);
        // Millisecond accuracy sends a 1 ms interval with millisecflag true; accuracy 1 below
        // sends 1000 ms with false.
        assertEquals(1L, started.getLongExtra("interval", 0));
        assertTrue(started.getBooleanExtra("millisecflag", false));

        // Unchecks first, because the accuracy buttons are disabled while the service runs, as the
        // resume test shows.
        checkBox(activity);
        ((RadioButton) activity.findViewById(R.id.id_accuracy_1)).performClick();
        assertEquals("00:00:00", clockText(activity));
        started = checkBox(activity);
        assertEquals(1000L, started.getLongExtra("interval", 0));
        assertFalse(started.getBooleanExtra("millisecflag", true));
    }

    @Test
    public void countdownTargetTellsTimeLeftAndTakesMidnightAsTheComingOne() {
        MainActivity activity = open();
        TimePickerDialog picker = pickCountdown(activity, 12, 30);
        // From 10:00 to 12:30 leaves 2 h 30 min.
        assertEquals("设置成功！剩余：02小时30分", ShadowToast.getTextOfLatestToast());
        // 00:00 is earlier than 10:00 on the same day but is taken as the coming midnight: 10:00
        // to 24:00 leaves 14 h 00 min.
        pick(picker, 0, 0);
        assertEquals("设置成功！剩余：14小时00分", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastTargetIsRefusedAndCountdownWithoutFutureTargetDoesNotStart() {
        MainActivity activity = open();
        // 9:00 is before 10:00 and is not midnight, so it is refused with a toast instead of being
        // moved to the next day.
        TimePickerDialog picker = pickCountdown(activity, 9, 0);
        assertEquals("时间设置错误！", ShadowToast.getTextOfLatestToast());

        // With no future target, the click starts no service (null), shows a toast and opens a new
        // picker; the box stays unchecked and the mode buttons stay enabled.
        assertNull(checkBox(activity));
        assertEquals("请重新选择时间", ShadowToast.getTextOfLatestToast());
        assertNotSame(picker, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CheckBox box = (CheckBox) activity.findViewById(R.id.id_check_time);
        assertFalse(box.isChecked());
        assertEquals("未开启", box.getText().toString());
        assertTrue(activity.findViewById(R.id.id_mode_1).isEnabled());
    }

    @Test
    public void resumeShowsWhetherTheServiceRuns() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FTService.class);
        // The faked running-services list makes the screen treat the service as running when it
        // resumes.
        shadowOf(activityManager).setServices(Collections.singletonList(running));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        CheckBox box = (CheckBox) activity.findViewById(R.id.id_check_time);
        assertTrue(box.isChecked());
        assertEquals("已开启", box.getText().toString());
        assertFalse(activity.findViewById(R.id.id_accuracy_2).isEnabled());
        assertFalse(activity.findViewById(R.id.id_size).isEnabled());
        // Showing an already running service does not start another one.
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(activityManager).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        // After the list is emptied, pausing and resuming updates the box and re-enables the
        // controls, so the check runs on every resume and not only on create.
        controller.pause().resume();
        assertEquals("未开启", box.getText().toString());
        assertTrue(activity.findViewById(R.id.id_accuracy_2).isEnabled());
    }

    @Test
    public void menuOpensHelpAndAbout() {
        MainActivity activity = open();
        Menu menu = ((Toolbar) activity.findViewById(R.id.id_toolbar)).getMenu();
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(menu.performIdentifierAction(R.id.id_help, 0));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("帮助", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().contains("双击悬浮窗口可打开主界面"));
        assertTrue(menu.performIdentifierAction(R.id.id_about, 0));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关于", shadowOf(about).getTitle().toString());
        assertEquals("版本号：v1.0.0\n日期：2016.02.25", shadowOf(about).getMessage().toString());
    }

    @Test
    public void timeSliceFormatPadsFieldsAndAddsMillisecondsForTypeOne() {
        // 3,723,045 ms is 1 h 2 min 3 s 45 ms; with 1000 the milliseconds are dropped, and with 1
        // they are appended, padded to three digits.
        assertEquals("01:02:03", TimeSliceFormat.format(3723045, 1000));
        assertEquals("01:02:03:045", TimeSliceFormat.format(3723045, 1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void px2spDividesByTheScaledDensity() {
        // xhdpi has density 2, so with the default font scale scaledDensity is 2 and 30 px is 15
        // sp.
        assertEquals(15f, PreferenceUtils.px2sp(RuntimeEnvironment.getApplication(), 30f), 0.001f);
    }
}
