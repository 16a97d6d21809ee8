/*
 * Drives ShowRouterInfo under Robolectric through its welcome dialog, router list, search box, row
 * taps, long-press context menu, options menu and version lookup, and checks the list and status
 * bar against the app's own SQLite database read through myDB. Small static helpers start the
 * activity, count rows with a raw SQL condition, find a router's list position by brand and fill
 * the menu dialogs; UpdateSiteJobsTest reuses start, position and addRouterDialog. Every helper
 * that clicks a dialog button idles the main looper afterwards, so posted work such as reloading
 * the list has run before the test reads the adapter.
 */
package net.dalraria.routerpasswords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowRouterInfoTest
{
	/**
	 * setup() takes the activity through create, start, resume and visible, so the list is already
	 * filled and the first-start dialog shown when this returns.
	 */
	static ShowRouterInfo start()
	{
		return Robolectric.buildActivity(ShowRouterInfo.class).setup().get();
	}

	static RouterAdapter rows(ShowRouterInfo app)
	{
		return (RouterAdapter) app.lst.getAdapter();
	}

	static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Counts routers rows matching the SQL condition where, binding values to its ? marks in
	 * order; count(app, "1") counts every row because the condition is always true.
	 */
	static int count(ShowRouterInfo app, String where, String... values)
	{
		Cursor c = app.myDB.rawQuery("SELECT count(*) FROM routers WHERE " + where, values);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Scans the adapter's current items, so filtering and deletions are reflected, and returns the
	 * first index whose brand equals brand exactly, or -1 when none does; with duplicate brands
	 * the earliest row wins.
	 */
	static int position(ShowRouterInfo app, String brand)
	{
		Router[] routers = rows(app).getItems();
		for (int i = 0; i < routers.length; i++)
			if (routers[i].brand.equals(brand))
				return i;
		return -1;
	}

	/** Long-presses a row and picks an entry of its "Options:" context menu. */
	static void longPress(ShowRouterInfo app, String brand, String option)
	{
		// Without measure and layout the ListView has no child views to click, and the tall
		// 4000-pixel layout lets rows far down the list become laid-out children too.
		ListView lst = app.lst;
		lst.measure(0, 0);
		lst.layout(0, 0, 480, 4000);
		int pos = position(app, brand);
		// Children are indexed from the first visible row, so the adapter position is shifted:
		// position 5 with first visible position 0 is child 5.
		assertTrue(lst.getChildAt(pos - lst.getFirstVisiblePosition()).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Options:", shadowOf(menu).getTitle().toString());
		// Clicks every entry whose text equals option; if none matches, nothing is clicked and the
		// caller goes on without the action having run.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(option))
				menu.getListView().performItemClick(null, i, i);
		// Lets the work posted by the menu click run before callers read the list, the database or
		// the newest dialog.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void welcomeShowsOnFirstStartOnly()
	{
		start();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(welcome).startsWith(" v1.1.1\n"));
		// A second start finds the first start already recorded and opens no new dialog, so the
		// latest dialog is still the welcome one.
		start();
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void listShowsEveryRouterOfTheBundledDatabase()
	{
		ShowRouterInfo app = start();
		assertTrue(new File(app.getCacheDir(), "routers.dat").exists());
		int all = count(app, "1");
		assertEquals(all, rows(app).getCount());
		assertEquals(all + " devices loaded.", app.statusBar.getText().toString());

		// The ids follow the table's columns 1 to 6, so cursor column f + 1 is compared with
		// ids[f]; column 0 is skipped, and a non-null column 7 must give the my_featured
		// background.
		int[] ids = { R.id.txtBrand, R.id.txtModel, R.id.txtProtocol, R.id.txtUsername, R.id.txtPassword, R.id.txtExtra };
		Cursor c = app.myDB.rawQuery("SELECT * FROM routers", null);
		int i = 0;
		while (c.moveToNext())
		{
			// Each row is built with no view to reuse, and cursor row i is matched with adapter
			// row i, so the list must keep the table's row order.
			android.view.View row = rows(app).getView(i++, null, app.lst);
			for (int f = 0; f < ids.length; f++)
				assertEquals(c.getString(f + 1).trim(), ((TextView) row.findViewById(ids[f])).getText().toString());
			if (c.isNull(7))
				assertNull(row.getBackground());
			else
				assertEquals(R.drawable.my_featured, shadowOf(row.getBackground()).getCreatedFromResId());
		}
		c.close();

		// A note does not make a row featured: Netgear, given note x, is drawn into the Linksys
		// row view, which has the featured background, and must come back with none, so getView
		// clears the background of a reused view.
		editNote(app, "Netgear", "x");
		android.view.View featured = rows(app).getView(position(app, "Linksys"), null, app.lst);
		assertNull(rows(app).getView(position(app, "Netgear"), featured, app.lst).getBackground());
	}

	@Test
	public void searchKeepsBrandOrModelMatchesInAnyCase()
	{
		ShowRouterInfo app = start();
		app.searchText.setText("LINK");
		// SQLite's LIKE ignores ASCII case, so %link% matches the same rows as the typed LINK; the
		// count must lie strictly between zero and all rows to show the filter working.
		int matches = count(app, "brand LIKE ? OR model LIKE ?", "%link%", "%link%");
		assertTrue(matches > 0 && matches < count(app, "1"));
		assertEquals(matches, rows(app).getCount());
		for (Router r : rows(app).getItems())
			assertTrue((r.brand + r.model).toLowerCase().contains("link"));
		assertEquals(matches + " devices loaded.", app.statusBar.getText().toString());

		// Setting the text filters at once, with no looper idling, and a search with no matches
		// still updates the status bar.
		app.searchText.setText("no such router");
		assertEquals("0 devices loaded.", app.statusBar.getText().toString());
	}

	@Test
	public void tappingARowShowsItsNote()
	{
		ShowRouterInfo app = start();
		int pos = position(app, "Linksys");
		// performItemClick with a null view still reaches the item click listener, which opens the
		// Notes dialog for that row.
		app.lst.performItemClick(null, pos, pos);
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notes:", shadowOf(notes).getTitle().toString());
		assertEquals(rows(app).getItem(pos).custom, message(notes));
	}

	@Test
	public void contextMenuViewsEditsClearsNotesAndDeletes()
	{
		ShowRouterInfo app = start();
		longPress(app, "Linksys", "View notes");
		assertEquals(rows(app).getItem(position(app, "Linksys")).custom, message(ShadowAlertDialog.getLatestAlertDialog()));

		// Row count before the edits, so after the delete exactly one row fewer is expected.
		int routers = count(app, "1");
		editNote(app, "Netgear", "Use the label's password");
		assertEquals(1, count(app, "brand = ? AND custom = ?", "Netgear", "Use the label's password"));
		assertEquals("Use the label's password", rows(app).getItem(position(app, "Netgear")).custom);
		// Saving an empty note stores NULL in custom rather than an empty string.
		editNote(app, "Netgear", "");
		assertEquals(1, count(app, "brand = ? AND custom IS NULL", "Netgear"));

		longPress(app, "Linksys", "Clear notes");
		assertEquals(1, count(app, "brand = ? AND custom IS NULL", "Linksys"));
		assertNull(rows(app).getItem(position(app, "Linksys")).custom);

		// Deleting removes the row from both the database and the adapter and confirms it with a
		// toast.
		longPress(app, "Belkin", "Delete router");
		assertEquals("Router deleted!", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, position(app, "Belkin"));
		assertEquals(0, count(app, "brand = ?", "Belkin"));
		assertEquals(routers - 1, rows(app).getCount());
	}

	static void editNote(ShowRouterInfo app, String brand, String note)
	{
		longPress(app, brand, "Edit notes");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Insert custom note:", shadowOf(edit).getTitle().toString());
		((EditText) ((FrameLayout) shadowOf(edit).getView()).getChildAt(0)).setText(note);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Options menu "Add router", its fields filled with brand, model, username, password, protocol, extra. */
	static AlertDialog addRouterDialog(ShowRouterInfo app, String... values)
	{
		shadowOf(app).clickMenuItem(R.id.addRouter);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.inputBrand, R.id.inputModel, R.id.inputUsername, R.id.inputPassword, R.id.inputProtocol, R.id.inputExtra };
		// values needs at least six entries, one per field in ids order; with fewer, values[i]
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ids.length; i++)
			((EditText) add.findViewById(ids[i])).setText(values[i]);
		return add;
	}

	@Test
	public void addRouterInsertsItAndListsIt()
	{
		ShowRouterInfo app = start();
		int routers = rows(app).getCount();
		AlertDialog add = addRouterDialog(app, "Zyxel", "P-660HN", "admin", "1234", "HTTP", "192.168.1.1");
		// Submit online starts unchecked, so OK here adds the router only to the local list;
		// UpdateSiteJobsTest covers the checked case.
		assertFalse(((CheckBox) add.findViewById(R.id.chkSubmitOnline)).isChecked());
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(routers + 1, rows(app).getCount());
		Router added = rows(app).getItem(position(app, "Zyxel"));
		assertEquals("P-660HN admin 1234 HTTP 192.168.1.1",
				added.model + " " + added.username + " " + added.password + " " + added.protocol + " " + added.extra);
		// The status bar count follows the insert, here one more than before.
		assertEquals((routers + 1) + " devices loaded.", app.statusBar.getText().toString());
	}

	@Test
	public void aboutShowsItsDialog()
	{
		ShowRouterInfo app = start();
		shadowOf(app).clickMenuItem(R.id.about);
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Created by:"));
	}

	@Test
	public void versionNameIsTheManifests()
	{
		ShowRouterInfo app = start();
		// getVersionName is given a context and a class and must answer the manifest's
		// versionName.
		assertEquals("1.1.1", ShowRouterInfo.getVersionName(app, ShowRouterInfo.class));
	}
}
