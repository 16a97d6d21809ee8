/*
 * Main screen that keeps a working SQLite copy of the router list in the cache directory, shows
 * its rows through RouterAdapter and filters them as the search box changes. myDB is opened only
 * in loadList, so onCreate must run it before any search, menu or dialog touches the database.
 * Both loadList and search clear and refill the shared adapter. The options menu adds a router,
 * checks a server for a newer database or shows an about box, while the row menu views, edits or
 * clears notes or deletes the row. Network work runs on separate threads and reports back through
 * showToast or runOnUiThread.
 */
package net.dalraria.routerpasswords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import biz.source_code.base64Coder.Base64Coder;

public class ShowRouterInfo extends Activity
{
	ListView lst;
	SQLiteDatabase myDB;
	/**
	 * SelectedRouterId is captured when the row menu opens, because the chosen action and the edit
	 * dialog act on that row later; SelectedId keeps the chosen menu entry.
	 */
	int SelectedId, SelectedRouterId;
	TextView statusBar, searchText;
	/**
	 * Path of the working database; loadList recreates it from the bundled asset whenever the file
	 * is missing, and update downloads next to it with a .new suffix.
	 */
	String DB_PATH;
	private RouterAdapter adapterList;
	/**
	 * List position of the long-pressed row, used to read its notes from the adapter without
	 * another query.
	 */
	int adapterListPos;
	
	/**
	 * Fires on every change of the box, so each keystroke re-runs the database query with the full
	 * current text.
	 */
	TextWatcher searchTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			search(s.toString());
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.app_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Ids not listed return false, leaving the item to the default menu handling.
		switch (item.getItemId())
		{
		case R.id.addRouter:
			addRouter();
			return true;
		case R.id.chkUpdates:
			update();
			return true;
		case R.id.about:
			AlertDialog.Builder aboutme = new AlertDialog.Builder(this);
			aboutme.setMessage("Created by:\nAlex Sample\n" + "\nWebsite:\n" + "http://www.routerpasswords.example" +
					"\n" + "\nTwitter:\n" + "http://www.twitter.com/example_user");
			aboutme.setNeutralButton("OK", null);
			aboutme.show();
			return true;
		default:
			return false;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		lst = (ListView) findViewById(R.id.lstRouters);
		statusBar = (TextView) findViewById(R.id.statusBar);
		searchText = (TextView) findViewById(R.id.txtRouter);
		searchText.addTextChangedListener(searchTextWatcher);
		// Must be set before loadList, which reads it to find or create the database file.
		DB_PATH = getCacheDir() + "/routers.dat";
		
		// Runs before the list loads; its own failures are swallowed, so they cannot stop the rest
		// of onCreate.
		showStartup();

		try
		{
			// The adapter has to exist and be attached before loadList, which clears and fills it.
			adapterList = new RouterAdapter(getBaseContext(), R.layout.item);
			lst.setAdapter(adapterList);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
			    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			    {
			    	// Tapping a row shows its notes; i indexes the adapter directly because it
			    	// holds exactly the rows shown.
			    	MessageBox(adapterList.getItem(i).custom, "Notes:");
			    }
			    
			});
			
			// load routers into the list
			loadList(false);
			// Registered so that a long press opens the row menu built in onCreateContextMenu.
			registerForContextMenu(lst);
			
		}
		catch (Exception e)
		{
			// A failure during list setup is shown as a toast, and the activity stays open.
			Toast.makeText(getBaseContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void MessageBox(String message, String title) 
	{
		
		try
		{
			AlertDialog.Builder welcome = new AlertDialog.Builder(this);
			welcome.setMessage(message);
			// A null title leaves the dialog untitled; the notes callers always pass one.
			if (title != null)
				welcome.setTitle(title);
			welcome.setNeutralButton("OK", null);
			welcome.show();
		} catch (Exception e) 
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
     }
	
	/** Shows a long toast from any thread; the network jobs run on their own. */
	public void showToast(final String text)
	{
		// The Toast is created inside the posted Runnable because callers run on the worker
		// threads started by addRouter and update.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // The row id is read here, while the long-pressed position is known, and kept in fields
	    // for the later selection.
	    SelectedRouterId= ((Router)lst.getItemAtPosition(info.position)).id;
	    adapterListPos = info.position;
	    
	    menu.setHeaderTitle("Options:");
	    String[] menuItems = {"View notes","Edit notes", "Clear notes", "Delete router"};
	    // Each entry's item id equals its index, and onContextItemSelected branches on those
	    // numbers: 0 view, 1 edit, 2 clear, 3 delete. Reordering the array changes which action
	    // runs.
	    for (int i = 0; i<menuItems.length; i++) {
	      menu.add(Menu.NONE, i, i, menuItems[i]);
	    }
	
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo menuInfo= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  SelectedId = item.getItemId();
	    if (SelectedId == 0)
	    {
	    	MessageBox(adapterList.getItem(adapterListPos).custom, "Notes:");
	    }
	    else if (SelectedId == 2) // clear notes
	    {
	    	// The id is an int, so appending it as decimal text forms the WHERE clause. The
	    	// follow-up search with the box's current text refreshes the list and keeps the
	    	// filter.
	    	myDB.execSQL("UPDATE routers set custom = null WHERE id = " + Integer.toString(SelectedRouterId));
	    	search(searchText.getText().toString());
	    }
	    else if (SelectedId == 3)
	    {
			myDB.execSQL("DELETE FROM routers WHERE id = " + Integer.toString(SelectedRouterId));
	    	Toast.makeText(this, "Router deleted!", Toast.LENGTH_LONG).show();
	    	// After the delete, loadList reopens the database and shows the whole table again.
	    	loadList(false);
	    }
	    else
	    {
			// Id 1, edit notes, lands here: a dialog with an empty text box whose OK passes the
			// typed text to setCustomField for the row in SelectedRouterId.
			FrameLayout fl = new FrameLayout(this);
			final EditText input = new EditText(this);
			input.setGravity(Gravity.CENTER);
			fl.addView(input, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
			new AlertDialog.Builder(this)
			.setView(fl)
			.setTitle("Insert custom note:")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					d.dismiss();
					setCustomField(SelectedRouterId, input.getText().toString());
				}
			}
		).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				d.dismiss();
			}
		}).create().show();
	    }

	    // Every entry, including unknown ids, is reported as handled.
	    return true;
	}
	
	public void setCustomField(int id, String text)
	{
		try
		{
			String s;
			// prepare custom field to be inserted; an empty note clears the field
			if (text.length() == 0)
				s = null;
			else
				s = text;
			
			// The note is bound as an argument, so quotes in it are stored as typed. The refresh
			// then re-runs the current search so the highlight updates.
			myDB.execSQL("UPDATE routers set custom = ? WHERE id = " + Integer.toString(id), new Object[] { s });
			search(searchText.getText().toString());
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void search(String pattern)
	{
		try
		{
			// The text is wrapped in % so it matches anywhere in brand or model: typing abc
			// matches xabcy. An empty box gives %%, which lists every row whose brand or model is
			// not null.
			Cursor cursor = myDB.rawQuery("SELECT * FROM routers WHERE (brand like ? OR model like ?) COLLATE NOCASE",
					new String[] { "%" + pattern + "%", "%" + pattern + "%" });
			adapterList.clear();
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				// Columns are read by position. Columns 1 to 6 feed the constructor as brand,
				// model, protocol, username, password and extra, column 0 is parsed as the id and
				// column 7 becomes the notes, so this depends on the table's column order. An id
				// that fails to parse throws, leaving the rows added so far in the adapter and the
				// status text unchanged.
				adapterList.add(new Router(cursor.getString(1), cursor.getString(2), cursor.getString(3), 
						cursor.getString(4), cursor.getString(5), cursor.getString(6), Integer.parseInt(cursor.getString(0)), cursor.getString(7)));
				cursor.moveToNext();
			}

			cursor.close();

			// Shows the filtered count, for example 12 matches give "12 devices loaded.".
			statusBar.setText(Integer.toString(adapterList.getCount()) + " devices loaded.");

			adapterList.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadList(boolean forceUpdate)
	{
		try
		{
			File f = new File(DB_PATH);
			
			// Only true deletes the working copy so the asset is copied afresh; every call in this
			// class passes false.
			if (forceUpdate)
				f.delete();
			
			// The asset is copied only when the file is absent, on first run or whenever the
			// cached file has gone.
			if (!f.exists())
			{
				 // copy the bundled database from the assets
				 InputStream myInput = getApplicationContext().getAssets().open("routers.dat");
		         OutputStream myOutput = new FileOutputStream(f);
		 
		         //transfer bytes from the inputfile to the outputfile
		         byte[] buffer = new byte[1024];
		         int length;
		         // read returns -1 at end of stream, which ends the loop. Each pass writes only
		         // the length bytes just read, so the final partial buffer is not padded.
		         while ((length = myInput.read(buffer)) > 0)
		         {
		             myOutput.write(buffer, 0, length);
		         }
		 
		         //Close the streams
		         myOutput.flush();
		         myOutput.close();
		         myInput.close();
			}
	        
			// Closing the previous handle first lets this run again after an insert, delete or
			// downloaded replacement while keeping a single open database.
			if (myDB != null)
				myDB.close();
			myDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);		
	        
			// Same row-to-Router mapping as search, but over the whole table with no filter.
			Cursor cursor = myDB.query("routers", null, null, null, null, null, null);
			adapterList.clear();
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				adapterList.add(new Router(cursor.getString(1), cursor.getString(2), cursor.getString(3), 
						cursor.getString(4), cursor.getString(5), cursor.getString(6), Integer.parseInt(cursor.getString(0)), cursor.getString(7)));
				cursor.moveToNext();
			}

			cursor.close();

			statusBar.setText(Integer.toString(adapterList.getCount()) + " devices loaded.");

			adapterList.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void addRouter()
	{
		LayoutInflater inflater =
		    (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);	
		// Inflated without a parent because the AlertDialog receives the view through setView.
		View layout = inflater.inflate(R.layout.add_routers, null);
		// get dialog elements
		final TextView txtBrand = (TextView) layout.findViewById(R.id.inputBrand);
		final TextView txtModel = (TextView) layout.findViewById(R.id.inputModel);
		final TextView txtUsername = (TextView) layout.findViewById(R.id.inputUsername);
		final TextView txtPassword = (TextView) layout.findViewById(R.id.inputPassword);
		final TextView txtProtocol = (TextView) layout.findViewById(R.id.inputProtocol);
		final TextView txtExtra = (TextView) layout.findViewById(R.id.inputExtra);
		final CheckBox chkSubmit = (CheckBox) layout.findViewById(R.id.chkSubmitOnline);
		final TextView txtYourName = (TextView) layout.findViewById(R.id.inputYourName);
		
		new AlertDialog.Builder(this).setView(layout).setTitle("Add new router:").setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				d.dismiss();
				// Values are bound in the listed column order, which differs from the Router
				// constructor order; the id and notes are not set here.
				myDB.execSQL("INSERT INTO routers(brand, model, username, password, protocol, extra) VALUES(?, ?, ?, ?, ?, ?)",
						new Object[] { txtBrand.getText().toString(), txtModel.getText().toString(),
								txtUsername.getText().toString(), txtPassword.getText().toString(),
								txtProtocol.getText().toString(), txtExtra.getText().toString() });
				// should we submit this to the online db?
				if (chkSubmit.isChecked())
				{
					// in the background, as the network may not be used on the UI thread
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							HttpClient httpclient = new DefaultHttpClient();
							try
							{
								// Each field is Base64-encoded and then URL-encoded, because the
								// Base64 alphabet includes +, / and =, which carry meaning in a
								// query string.
								String info = "?brand=" + URLEncoder.encode(Base64Coder.encodeString(txtBrand.getText().toString()), "UTF-8") +
										"&model=" + URLEncoder.encode(Base64Coder.encodeString(txtModel.getText().toString()), "UTF-8") +
										"&username=" + URLEncoder.encode(Base64Coder.encodeString(txtUsername.getText().toString()), "UTF-8") +
										"&password=" + URLEncoder.encode(Base64Coder.encodeString(txtPassword.getText().toString()), "UTF-8") +
										"&protocol=" + URLEncoder.encode(Base64Coder.encodeString(txtProtocol.getText().toString()), "UTF-8") +
										"&extra=" + URLEncoder.encode(Base64Coder.encodeString(txtExtra.getText().toString()), "UTF-8") +
										"&submitter=" + URLEncoder.encode(Base64Coder.encodeString(txtYourName.getText().toString()), "UTF-8");
								HttpGet httpget = new HttpGet("http://www.routerpasswords.example/routerpasswords/insert.php" + info);
								// Create a response handler
								ResponseHandler<String> responseHandler = new BasicResponseHandler();
								// The reply body is discarded. A status of 300 or above makes
								// BasicResponseHandler throw, which ends up as a toast.
								httpclient.execute(httpget, responseHandler);
							}
							catch (Exception e)
							{
								showToast("Unable to submit Routers:" + e.getMessage());
							}
							finally
							{
								// When HttpClient instance is no longer needed, shut
								// down the connection manager to ensure immediate
								// deallocation of all system resources
								httpclient.getConnectionManager().shutdown();
							}
						}
					}).start();
				}
				// Runs right after the local insert without waiting for the submission thread, so
				// the new row appears whether or not submission succeeds.
				loadList(false);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				d.dismiss();
			}
		}).create().show();
	}
	
	public void update()
	{
		// Create a LinearLayout to add to AlertDialog
		LinearLayout fl = new LinearLayout(this);
		fl.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        final TextView label = new TextView(this);
        // The version check starts only when this button is pressed, not when the dialog opens.
        Button connect = new Button(this);
        connect.setText("Check current version");
        input.setGravity(Gravity.CENTER);
        label.setGravity(Gravity.CENTER);
        connect.setGravity(Gravity.CENTER);
        connect.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
           
            // Reads the local version from the config table; if no row matches, the click changes
            // nothing.
            Cursor cursor = myDB.rawQuery("SELECT value from config WHERE name = 'version'", null);
            if (cursor.moveToFirst())
            {
            	// Copied into a final String so the worker thread can still use it after the
            	// cursor is closed below.
            	final String current = cursor.getString(0);
            	label.setText("Current database version: " + current);

            	// get latest database version, in the background, as the network may not be used on the UI thread
            	new Thread(new Runnable()
            	{
            		@Override
            		public void run()
            		{
            			HttpClient httpclient = new DefaultHttpClient();
            			try
            			{
            				HttpGet httpget = new HttpGet("http://www.routerpasswords.example/routerpasswords/checkversion.php");
            				// Create a response handler
            				ResponseHandler<String> responseHandler = new BasicResponseHandler();
            				// The reply is compared as an exact string. Any difference from the
            				// local value, not only a higher one, starts a download, and so does
            				// extra whitespace in the reply.
            				String s = httpclient.execute(httpget, responseHandler);
            				// check if database is outdated
            				if (!current.equals(s))
            				{
            					showToast("Downloading new database version: " + s);
            					// download new dbase
            					URL u = new URL("http://www.routerpasswords.example/routerpasswords/routers.dat");
            					HttpURLConnection c = (HttpURLConnection)u.openConnection();
            					c.setRequestMethod("GET");
            					c.setDoInput(true);
            					c.connect();
            					// A failing transfer throws before the rename, so the current file
            					// stays untouched and the catch reports it.
            					File download = new File(DB_PATH + ".new");
            					FileOutputStream f = new FileOutputStream(download);

            					InputStream in = c.getInputStream();

            					byte[] buffer = new byte[1024];
            					int len1 = 0;
            					while ( (len1 = in.read(buffer)) > 0 ) 
            					{
            						f.write(buffer, 0, len1);
            					}
            					f.close();
            					in.close();
            					c.disconnect();
            					// the live database is replaced only by a whole download
            					download.renameTo(new File(DB_PATH));

            					// loadList touches the adapter and status bar, so it is posted to
            					// the UI thread. It reopens myDB on the renamed file, which now
            					// exists, so no asset copy happens.
            					runOnUiThread(new Runnable()
            					{
            						@Override
            						public void run()
            						{
            							loadList(false);
            						}
            					});
            				}
            				else
            				{
            					showToast("Database is up to date.");
            				}
            			}
            			catch  (Exception e)
            			{
            				showToast("Unable to check current version.\n" + e.getMessage());
            			}
            			finally
            			{
            				// When HttpClient instance is no longer needed, shut
            				// down the connection manager to ensure immediate
            				// deallocation of all system resources
            				httpclient.getConnectionManager().shutdown();
            			}
            		}
            	}).start();
            	// Closing here is possible because the thread only needs the copied version
            	// string.
            	cursor.close();
            }
            
           
          }
        });
        // The label sits above the button. The dialog's OK only dismisses it, and a started check
        // keeps running on its own thread.
        fl.addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fl.addView(connect, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Build up the dialog
        new AlertDialog.Builder(this)
                .setView(fl)
                .setTitle("Search for updates:")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
					}
				}).create().show();
	}
	
	public void showStartup()
	{
		try
		{
			final SharedPreferences settings = getSharedPreferences("ROUTER_PASSWORDS", MODE_PRIVATE);
			// A missing key reads as 1, so a fresh install shows the notice. Storing 2 keeps it
			// hidden on later starts.
			int v = settings.getInt("FIRST_BOOT", 1);
			
			if (v < 2)
			{
		        AlertDialog.Builder welcome = new AlertDialog.Builder(this);
				welcome.setMessage(" v1.1.1\n" +
					"* Fixed a few bugs.\n" +
					"* Now it is possible to delete routers.");
		        welcome.setNeutralButton("OK", null);
		        welcome.show();
		                
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("FIRST_BOOT", 2);
		        // commit writes the flag synchronously before the method returns.
		        editor.commit();
			}
		} catch (Exception e) 
		{
			// does nothing
		}
	}
	
	/**
	 * Returns the versionName of the package that owns cls, or null when the package manager
	 * cannot find that package.
	 */
	public static String getVersionName(Context context, Class cls) {
	    String ret = null;
	    try {
	        ComponentName comp = new ComponentName(context, cls);
	        PackageInfo pinfo = 
	            context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	            ret = pinfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	    }
	    return ret;
	}
}
