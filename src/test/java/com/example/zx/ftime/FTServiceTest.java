/*
 * Drives the floating clock service under Robolectric, with each test building its start intent by
 * clicking the settings screen's check box through MainActivityTest's helpers, so the extras the
 * service reads come from the real screen. The wall clock is pinned to 10:00 before each test and
 * the main looper is advanced by hand, so each tick's text can be compared with a time formatted
 * from that start. Tests read the service's mFloatView and mFloatLayout fields directly to check
 * window attachment, the shown text, dragging and the double tap, and they read the foreground
 * notification through the service's shadow.
 */
package com.example.zx.ftime;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.time.Duration;

import static com.example.zx.ftime.MainActivityTest.at;
import static com.example.zx.ftime.MainActivityTest.checkBox;
import static com.example.zx.ftime.MainActivityTest.open;
import static com.example.zx.ftime.MainActivityTest.pickCountdown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating clock, started with the intent that the screen's check box sends. */
@RunWith(RobolectricTestRunner.class)
public class FTServiceTest {

    /**
     * Shared starting instant; every expected clock text below is this value plus the looper time
     * advanced so far.
     */
    private static final long TEN = at(10, 0);

    @Before
    public void setClockToTenInTheMorning() {
        // Pins the wall clock before each test so the first tick's text is predictable; idleFor
        // then moves this same clock forward.
        SystemClock.setCurrentTimeMillis(TEN);
    }

    private static ServiceController<FTService> start(Intent intent) {
        // create() and then startCommand(flags 0, startId 1) run onCreate and then onStartCommand
        // with the given intent, as a first startService call would.
        return Robolectric.buildService(FTService.class, intent).create().startCommand(0, 1);
    }

    private static void idleFor(long millis) {
        // Runs the main looper's due tasks while advancing the clock by millis, so ticks the
        // service posted with a delay fire as they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(FTService service) {
        return service.mFloatView.getText().toString();
    }

    @Test
    public void clockGoesForegroundFloatsAndShowsTheTimeEachInterval() {
        // With the screen's defaults (mode 1, accuracy 1), the intent asks for a tick every 1000
        // ms.
        Intent intent = checkBox(open());
        FTService service = start(intent).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        assertTrue(service.mFloatLayout.isAttachedToWindow());
        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss");
        // One second of looper time runs one tick: from 10:00 the text becomes 10:00:01 in
        // hh:mm:ss.
        idleFor(1000);
        assertEquals(format.format(TEN + 1000), text(service));
        idleFor(1000);
        assertEquals(format.format(TEN + 2000), text(service));
        // A restart after the process is killed brings the same intent back.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 2));
    }

    @Test
    public void clockWithMillisecondsShowsThem() {
        MainActivity activity = open();
        ((RadioButton) activity.findViewById(R.id.id_accuracy_2)).performClick();
        FTService service = start(checkBox(activity)).get();
        // Millisecond accuracy sends a 1 ms interval, so one millisecond is enough for a tick; the
        // pattern accepts any three digits because the millisecond part depends on when the tick
        // ran.
        idleFor(1);
        assertTrue(text(service), text(service).matches(new SimpleDateFormat("hh:mm:ss").format(TEN) + ":\\d{3}"));
    }

    @Test
    public void countdownShowsTheTimeLeftTickingDown() {
        MainActivity activity = open();
        pickCountdown(activity, 11, 30);
        Intent intent = checkBox(activity);
        // The picked target keeps the seconds of the JDK's own clock, which Robolectric leaves
        // running: the target is set to the minute here.
        intent.putExtra("targettime", at(11, 30));
        // The clock is at 10:00 and the target is 11:30, which leaves 1:30:00; the text shown
        // right after start is already 01:29:59, and each further 1000 ms of looper time takes off
        // one second.
        FTService service = start(intent).get();
        assertEquals("01:29:59", text(service));
        idleFor(1000);
        assertEquals("01:29:58", text(service));
    }

    @Test
    public void uncheckingStopsTheServiceAndItsWindowGoes() {
        MainActivity activity = open();
        ServiceController<FTService> controller = start(checkBox(activity));
        // While the service runs, the mode buttons are disabled; unchecking enables them again.
        assertFalse(activity.findViewById(R.id.id_mode_1).isEnabled());
        // A second click unchecks the box, so the activity asks to stop the service instead of
        // starting it.
        checkBox(activity);
        assertEquals(FTService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.id_mode_1).isEnabled());
        // The shadow only records the stop request, so destroy() is driven here to run onDestroy.
        FTService service = controller.destroy().get();
        assertFalse(service.mFloatLayout.isAttachedToWindow());
        // After destroy, two seconds of looper time pass and the text must still be empty, so no
        // pending tick writes a time after onDestroy.
        idleFor(2000);
        assertEquals("", text(service));
    }

    @Test
    public void floatingWindowMovesWithTheFingerAndOpensTheScreenOnDoubleTap() {
        FTService service = start(checkBox(open())).get();
        // A move event at (200, 300); the window is expected to centre the view on the finger,
        // with y taken a further 48 pixels up.
        service.mFloatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 300, 0));
        // The window's own copy of its attributes, which only updateViewLayout refreshes.
        WindowManager.LayoutParams params = service.mFloatLayout.getViewRootImpl().mWindowAttributes;
        assertEquals(200 - service.mFloatView.getMeasuredWidth() / 2, params.x);
        assertEquals(300 - service.mFloatView.getMeasuredHeight() / 2 - 48, params.y);

        // A single click opens nothing; only the second click in a row starts the screen.
        service.mFloatView.performClick();
        assertNull(shadowOf(service).getNextStartedActivity());
        service.mFloatView.performClick();
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is opened with the boolean extra flag set to true.
        assertTrue(opened.getBooleanExtra("flag", false));
    }

    @Test
    public void notificationOpensTheScreen() throws PendingIntent.CanceledException {
        FTService service = start(checkBox(open())).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Sending the notification's content intent opens the same screen with the same flag as
        // the double tap does.
        notification.contentIntent.send();
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("flag", false));
    }
}
