/*
 * Checks MyService's once-a-second countdown against the TimeToNotify preferences and the
 * notification manager, with Robolectric's paused main looper acting as the clock. Each test calls
 * start to install the host package, write the timers, and create and start the service. It then
 * calls tick to advance the looper, and reads results through stored or the shadow notification
 * manager. HostExample reuses KEYS, tick and stopped.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest
{
	/**
	 * Order matters: start writes its values and stored returns them in this order. Notification
	 * ids follow it from 1, so id 1 is energy (TimeInMilis) and id 2 the reminder.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	/**
	 * Robolectric gives each test a fresh application, and these fields are rebuilt per test
	 * instance, so preferences and posted notifications do not carry over between tests.
	 */
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	final NotificationManager manager = (NotificationManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	final ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Takes at most six values; keys beyond the ones given stay unwritten. startCommand(0, 1)
	 * delivers flags 0 and start id 1, as a first start would.
	 */
	ServiceController<MyService> start(int... timers)
	{
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		HostApp.install(controller.get().PackageName);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < timers.length; i++) editor.putInt(KEYS[i], timers[i]);
		editor.commit();
		return controller.create().startCommand(0, 1);
	}

	static void tick(int seconds)
	{
		// Advances the looper clock and runs every task that falls due within the span in time
		// order, including tasks posted while it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	int[] stored()
	{
		int[] values = new int[KEYS.length];
		// The default 99 marks a key that was never written, so it is not confused with a stored
		// 0.
		for (int i = 0; i < KEYS.length; i++) values[i] = prefs.getInt(KEYS[i], 99);
		return values;
	}

	static boolean stopped(ServiceController<MyService> controller)
	{
		return shadowOf(controller.get()).isStoppedBySelf();
	}

	@Test
	public void countdownLoadsOnFirstTickAndCommitsEverySecond()
	{
		// Energy drops 1000 per tick and the others drop 1: after one tick 5000 becomes 4000 and
		// 10 becomes 9.
		start(5000, 10, 20, 30, 40, 50);
		tick(1);
		assertArrayEquals(new int[] {4000, 9, 19, 29, 39, 49}, stored());
		// Later ticks count on from the service's own values, not from the stored ones.
		prefs.edit().putInt("healthTimer", 500).commit();
		tick(2);
		// healthTimer reads 17 (19 minus two ticks), and the 500 written between ticks is
		// overwritten.
		assertArrayEquals(new int[] {2000, 7, 17, 27, 37, 47}, stored());
	}

	@Test
	public void eachTimerNotifiesOnceAsItPassesZero()
	{
		// Only the reminder starts at 0, so it alone passes zero on the first tick; the four
		// timers at 1 pass zero together on the second tick.
		ServiceController<MyService> controller = start(2500, 0, 1, 1, 1, 1);
		tick(1);
		Notification reminder = notifications.getNotification(2);
		assertEquals(1, notifications.size());
		assertEquals("Come Back!", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(HostApp.ICON, reminder.icon);
		assertEquals(controller.get().PackageName,
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getPackageName());
		assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, reminder.defaults);

		// Energy counts in milliseconds: 2500 passes zero on the third tick. A timer past its
		// window does not post again.
		manager.cancelAll();
		tick(1);
		assertEquals(4, notifications.size());
		tick(1);
		assertEquals("Your Energy is now Full!!\nCome back and continue your escape quest.",
				notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		manager.cancelAll();
		tick(1);
		assertEquals(0, notifications.size());
	}

	@Test
	public void stopServiceZeroesStoredTimersAndStops()
	{
		ServiceController<MyService> controller = start(60000, 60, 60, 60, 60, 60);
		tick(2);
		assertTrue(MyService.isServiceActive);
		// StopService is a static flag, set here the way the host would set it.
		MyService.StopService = true;
		tick(1);
		// 58000 and 58 after two ticks; on stop the test expects every stored key reset to zero.
		assertArrayEquals(new int[6], stored());
		assertFalse(MyService.isServiceActive);
		assertTrue(stopped(controller));
	}

	@Test
	public void stopsItselfOnlyWhenEveryTimerIsPastItsWindow()
	{
		// After two ticks energy is -1000 and the others are -2, each having posted once, yet the
		// service still runs; one more tick, to -2000 and -3, stops it.
		ServiceController<MyService> controller = start(1000, 0, 0, 0, 0, 0);
		tick(2);
		assertEquals(6, notifications.size());
		assertFalse(stopped(controller));
		tick(1);
		assertTrue(stopped(controller));
		// A stopped service ticks no more.
		tick(3);
		assertArrayEquals(new int[] {-2000, -3, -3, -3, -3, -3}, stored());

		// Energy that has counted down for about 25 days stays below zero instead of wrapping.
		controller = start(Integer.MIN_VALUE + 500, 0, 0, 0, 0, 0);
		tick(2);
		assertEquals(Integer.MIN_VALUE, stored()[0]);
		assertTrue(stopped(controller));
	}

	@Test
	public void restartIsStickyAndResumesFromCommittedValues()
	{
		ServiceController<MyService> controller = start(9000, 9, 9, 9, 9, 9);
		// Called directly with start id 2 only to check the return value; START_STICKY asks the
		// system to recreate the service after its process is killed.
		assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
		tick(2);
		// The process is killed: the old instance's pending tick dies with it.
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		// The new instance is only created, not started, and still resumes from the committed
		// values: 9000 less two ticks is 7000, and one more tick gives 6000.
		Robolectric.buildService(MyService.class).create();
		tick(1);
		assertArrayEquals(new int[] {6000, 6, 6, 6, 6, 6}, stored());
	}
}
