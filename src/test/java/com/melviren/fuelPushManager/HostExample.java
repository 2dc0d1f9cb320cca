/*
 * Drives MyService by hand on Robolectric's paused main looper. It registers the host package,
 * writes up to six timer values from the timers property into the TimeToNotify preferences, and
 * starts the service. It then advances the clock one second at a time, printing every stored timer
 * and each newly posted notification. The loop ends when the seconds run out or the service stops
 * itself. The example reuses MyServiceTest's key order and tick helper, so the comma-separated
 * values map to those keys in order.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Does the host app's part, on Robolectric: writes the timers and starts MyService, then prints
 * what the service stores and posts each second. Surefire's default run skips it; run it with
 * mvn -q test -Dtest=HostExample -Dtimers=2500,1,0,2,1,3 [-Dstop=N] [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void run()
	{
		Context app = RuntimeEnvironment.getApplication();
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		// The package name is read from the built but not yet created service, so the package is
		// registered before create runs.
		HostApp.install(controller.get().PackageName);

		// Limit -1 keeps trailing empty fields, and an empty field leaves its key unwritten:
		// timers=2500,,3 writes only the first and third keys, and a missing property writes none.
		// Values past the sixth fall outside the loop bound.
		String[] timers = System.getProperty("timers", "").split(",", -1);
		SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < timers.length && i < MyServiceTest.KEYS.length; i++)
		{
			if (!timers[i].trim().isEmpty()) editor.putInt(MyServiceTest.KEYS[i], Integer.parseInt(timers[i].trim()));
		}
		editor.commit();
		controller.create().startCommand(0, 1);

		// stop is the count of full seconds run before StopService is set. For example, stop=3
		// sets it just before the fourth tick. The default -1 never equals second - 1, so the flag
		// stays unset.
		int stop = Integer.getInteger("stop", -1);
		int seconds = Integer.getInteger("seconds", 60);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Indexed by notification id 1 to 6, with slot 0 unused; it holds the object last printed
		// for each id, so a notification is printed again only when the manager holds a different
		// object for that id.
		Notification[] seen = new Notification[7];
		for (int second = 1; second <= seconds && !MyServiceTest.stopped(controller); second++)
		{
			if (second - 1 == stop) MyService.StopService = true;
			MyServiceTest.tick(1);

			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : MyServiceTest.KEYS) line.append(' ').append(key).append('=').append(prefs.getInt(key, 0));
			System.out.println(line);
			for (int id = 1; id <= 6; id++)
			{
				Notification posted = notifications.getNotification(id);
				if (posted == null || posted == seen[id]) continue;
				seen[id] = posted;
				// Newlines in the text are flattened to keep one output line per notification; the
				// last field is the package that tapping the notification would launch.
				System.out.println("  notification " + id + ": " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", " ")
						+ " | opens " + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getPackageName());
			}
		}
		// Reached either because the seconds limit ran out or because the service stopped itself
		// early.
		System.out.println("service stopped itself: " + MyServiceTest.stopped(controller));
	}
}
