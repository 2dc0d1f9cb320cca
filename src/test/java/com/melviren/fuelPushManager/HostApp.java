/*
 * Registers a package with Robolectric's shadow package manager, giving it an application icon and
 * a launcher activity. Tests call install with the service's package name before creating the
 * service, so both can be resolved once it runs.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the host app that bundles this library, which is not rebuilt here: a package
 * registered in Robolectric's package manager with an icon and a launcher activity, as MyService
 * expects to find it.
 */
final class HostApp
{
	/**
	 * Tests compare posted notification icons with this value, so it has to match the icon written
	 * into the installed ApplicationInfo below.
	 */
	static final int ICON = android.R.drawable.sym_def_app_icon;

	static void install(String packageName)
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.icon = ICON;
		pm.installPackage(info);

		ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
		// Registering the activity alone does not make it match a launch query; the MAIN action
		// with LAUNCHER category filter is what makes it resolvable as the package's launch
		// activity.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}
}
