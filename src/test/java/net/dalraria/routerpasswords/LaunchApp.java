/*
 * Starts ShowRouterInfo under Robolectric the way the launcher would, with a local UpdateSite
 * serving target/update-site.dat, then prints the status bar text and one pipe-separated line per
 * listed router, adding the notes only where custom is set. It asserts nothing, so it fails only
 * if startup, the adapter cast or the site itself throws.
 */
package net.dalraria.routerpasswords;

import android.content.ComponentName;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import updatesite.UpdateSite;

/** Starts the update site's stand-in, then the app as the launcher would, and prints what it shows (README: "Start the app"). */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
	@Test
	public void launch() throws Exception
	{
		UpdateSite site = new UpdateSite(new File("target/update-site.dat"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("net.dalraria.routerpasswords", ShowRouterInfo.class.getName()));
		ShowRouterInfo app = Robolectric.buildActivity(ShowRouterInfo.class, launcher).setup().get();
		System.out.println(app.statusBar.getText());
		for (Router r : ((RouterAdapter) app.lst.getAdapter()).getItems())
			System.out.println(r.brand + " | " + r.model + " | " + r.protocol + " | " + r.username + " | " + r.password + " | " + r.extra
					+ (r.custom == null ? "" : " | notes: " + r.custom));
		site.stop();
	}
}
