/*
 * Runs ShowRouterInfo's network jobs against a local UpdateSite that serves a temporary copy of
 * the bundled database: submitting a router online, checking for and downloading a newer database,
 * and both jobs failing while the site is down. Each test gets its own site from @Before and stops
 * it in @After. The app answers from its own threads, so results are polled with await, which
 * sleeps and idles the main looper until a condition holds.
 */
package net.dalraria.routerpasswords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import updatesite.UpdateSite;

@RunWith(RobolectricTestRunner.class)
public class UpdateSiteJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	UpdateSite site;

	@Before
	public void startSite() throws Exception
	{
		site = new UpdateSite(folder.newFile("site.dat"));
	}

	@After
	public void stopSite()
	{
		site.stop();
	}

	/**
	 * The model and password carry > and ? characters, so the exact comparison on the site's row
	 * checks that the Base64 and URL encoding round-trip.
	 */
	static final String[] ZYXEL = { "Zyxel", "P>>>", "admin", "pass???", "HTTP", "192.168.1.1" };

	/** Options menu "Add router", filled with ZYXEL, Submit online checked, OK. */
	static void addOnline(ShowRouterInfo app)
	{
		AlertDialog add = ShowRouterInfoTest.addRouterDialog(app, ZYXEL);
		((EditText) add.findViewById(R.id.inputYourName)).setText("Sam");
		((CheckBox) add.findViewById(R.id.chkSubmitOnline)).setChecked(true);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Options menu "Check for updates", then its button "Check current version"; answers the dialog's label. */
	static String checkForUpdates(ShowRouterInfo app)
	{
		shadowOf(app).clickMenuItem(R.id.chkUpdates);
		LinearLayout view = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((Button) view.getChildAt(1)).performClick();
		ShadowLooper.idleMainLooper();
		return ((TextView) view.getChildAt(0)).getText().toString();
	}

	/** Runs the main looper until done: the app's network jobs answer from their own thread. */
	static void await(Callable<Boolean> done) throws Exception
	{
		// Polls at most 200 times with 50 ms sleeps, about ten seconds, idling the main looper
		// each time so results posted back are delivered; the final assert fails the test if done
		// never turned true.
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	@Test
	public void submitOnlineAddsTheRouterHereAndOnTheSite() throws Exception
	{
		ShowRouterInfo app = ShowRouterInfoTest.start();
		addOnline(app);
		assertTrue(ShowRouterInfoTest.position(app, "Zyxel") >= 0);
		try (Connection db = site.connect(); PreparedStatement find = db.prepareStatement(
				"SELECT brand, model, username, password, protocol, extra FROM routers WHERE brand = ?"))
		{
			find.setString(1, ZYXEL[0]);
			// The submit finishes on another thread after OK, so this waits for the site's row,
			// then runs the query again to read it.
			await(() -> find.executeQuery().next());
			ResultSet rs = find.executeQuery();
			assertTrue(rs.next());
			for (int i = 0; i < ZYXEL.length; i++)
				assertEquals(ZYXEL[i], rs.getString(i + 1));
		}
	}

	@Test
	public void newerSiteDatabaseIsDownloadedAndListed() throws Exception
	{
		// The site's copy starts at the bundled version 1, and this add raises it to 2 while the
		// app still holds version 1 without Huawei.
		site.add("Huawei", "HG8245H", "telecomadmin", "admintelecom", "HTTP", "192.168.100.1");
		ShowRouterInfo app = ShowRouterInfoTest.start();
		assertEquals(-1, ShowRouterInfoTest.position(app, "Huawei"));

		// The label shows the app's own version 1 at once; the download of version 2 then runs in
		// the background and reloads the list with Huawei.
		assertEquals("Current database version: 1", checkForUpdates(app));
		await(() -> ShowRouterInfoTest.position(app, "Huawei") >= 0);
		assertEquals("Downloading new database version: 2", ShadowToast.getTextOfLatestToast());

		// After the download the app reports version 2, and a second check only toasts that it is
		// up to date.
		assertEquals("Current database version: 2", checkForUpdates(app));
		await(() -> "Database is up to date.".equals(ShadowToast.getTextOfLatestToast()));

		// The site moves to version 3 but no longer serves routers.dat, so the download fails; a
		// fresh start still lists Huawei, showing the stored version 2 database was kept.
		site.add("ZTE", "F660", "admin", "admin", "HTTP", "192.168.1.1");
		site.withdraw("routers.dat");
		checkForUpdates(app);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("Unable to check current version."));
		assertTrue(ShowRouterInfoTest.position(ShowRouterInfoTest.start(), "Huawei") >= 0);
	}

	@Test
	public void siteDownFailsSubmitAndCheckWithTheirToasts() throws Exception
	{
		// With the site stopped before the app starts, both network jobs meet a closed port.
		site.stop();
		ShowRouterInfo app = ShowRouterInfoTest.start();
		addOnline(app);
		// Waiting on the toast count rather than the text ensures the wait ends on this job's own
		// toast and not an earlier one.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to submit Routers:"));
		// The router stays in the local list although the online submit failed.
		assertTrue(ShowRouterInfoTest.position(app, "Zyxel") >= 0);

		checkForUpdates(app);
		await(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to check current version."));
	}
}
