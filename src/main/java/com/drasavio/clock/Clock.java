/*
 * Runs the main screen: it loads the saved band choice, checks the network, starts a background
 * NTP sync through HamTime, and fills a band spinner whose choice is saved to shared preferences.
 * A timer thread posts two messages every 100 ms to mHandler. On the UI thread, the handler writes
 * the corrected local and GMT time, or the sync status, into the title, and tells the NMAP view
 * which beacon slot is current. The timer, the sync thread and the handler share hamTime,
 * syncStatus and band. The running flag and timerThread decide which timer loop stays alive across
 * pause and resume.
 */
package com.drasavio.clock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class Clock extends Activity {
/**
 * Message codes for mHandler; the timer posts DISPLAYLOCAL and SETCALL.
 */
private static final int DISPLAYLOCAL=1;
private static final int DISPLAYGMT = 2; 
private static final int SETCALL = 3;
/**
 * Request codes passed to startActivityForResult when the help activity is opened from the menu.
 */
private static final int HELP = 4;
private static final int OTHER = 103;
/**
 * Shared-preferences key under which the spinner position is stored.
 */
private static final String SPINNER = "SPINNER";
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);
	start = SystemClock.elapsedRealtime(); 
	// Must run before spinner.setSelection(band) below so the saved band is shown; a first run
	// reads 0, the 20m entry.
	updateFromPreferences();

	// Spinner positions 0 to 4 are the band values used in the slot arithmetic of the SETCALL
	// case.
	String[] calls = {
			"20m - 14100KHz",
			"17m - 18110KHz",
	        "15m - 21150KHz",
            "12m - 24930KHz",
	        "10m - 28200KHz"};
	     
	// When offline this only shows a dialog; CheckTime still starts, and its failing attempts show
	// up through syncStatus.
	checknetwork();
	// hamTime must exist before CheckTime and the timer, since both call into it.
	hamTime = new HamTime();
	CheckTime();
	
	// nm is set before timer() below, since every SETCALL message calls nm.setcall.
	nm = findViewById(R.id.View01);   
	Spinner spinner = findViewById(R.id.Spinner01);
 	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
 					                  android.R.layout.simple_spinner_item,calls);
 	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	spinner.setAdapter(adapter);
 	spinner.setSelection(band);
 	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) { 
    		// Each change is written to preferences at once, so updateFromPreferences restores it
    		// on the next onCreate.
    		band = position;
    		updatePreferences();
    	}
      	public void onNothingSelected(AdapterView<?> parentView) { }
    });
	// timer() sets running to true before its thread starts, so the onResume that follows starts no
	// second loop.
	running = false;
	timer();
}

@Override
public void onPause(){
	super.onPause();
	// The timer loop ends at its next check, within about one 100 ms sleep, so nothing is posted
	// while paused.
	running = false;	
}
@Override
public void onResume(){
	super.onResume();
	if(!running)
	    timer();	
}

// Allows other threads to post messages to the main activity thread.
private void postToHandler(int messageID, String message, int arg1, int arg2) {
    // A fresh Message for each call; arg1 and arg2 ride along, but handleMessage reads only what.
    Message lmsg = new Message();
    lmsg.obj = message;
    lmsg.arg1 = arg1;
    lmsg.arg2=arg2;
    lmsg.what = messageID;
    mHandler.sendMessage(lmsg);
}

/**
 * Updates the title and the current beacon on the UI thread.
 */
private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case DISPLAYLOCAL:
        	  // A non-empty syncStatus (sync in progress or failed) replaces the clock in the title.
        	  if(syncStatus.equals(""))
        		  setTitle(hamTime.current()+"  \t\t"+hamTime.hamGmtTime());
        	  else
        		  setTitle(syncStatus);
        	  break;
        case SETCALL:
    	      // getslot gives 1 to 18, and each band step moves back one beacon. With band 2 and
    	      // slot 5, (5+18-2)%18 = 3, which setcall turns into call (3+17)%18 = 2, so calls[2]
    	      // is marked. The +18 keeps the sum positive, e.g. slot 1 with band 4 gives 15.
    	      nm.setcall((int) ((hamTime.getslot()+18-band)%18));
        default:
            super.handleMessage(msg);
            break;
        }
    }
};
/**
 * Shared by the UI thread and the timer thread; clearing it ends the current loop.
 */
boolean running = false;
Thread timerThread;
long start;
private int band =2;
boolean connectcounter = false;
/**
 * Shown in the About dialog.
 */
String Version = "1.24";
NMAP nm;
HamTime hamTime;
/**
 * Written by the CheckTime thread and read on the UI thread for DISPLAYLOCAL; an empty string
 * means the clock is shown.
 */
String syncStatus = "";
public void timer(){
    running = true;
    timerThread = new Thread() {
    	
        public void run() {
            // Only the latest loop runs on: one left over from a quick pause and resume leaves.
            while (running && timerThread == this){
            	// The 100 ms pause sets the tick: about ten title updates and ten map redraws per
            	// second.
            	SystemClock.sleep(100); 
                postToHandler(DISPLAYLOCAL,null,0,0);
                postToHandler(SETCALL,null,0,0);
            }
            
        }
    };
    timerThread.start();
}
public boolean  checknetwork()
{
	// Returns whether an active network is connected; when it is not, it also opens the retry
	// dialog.
	ConnectivityManager connMgr = (ConnectivityManager)
    getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    boolean connected = false;
    if (networkInfo != null && networkInfo.isConnected())
    	connected = true;
    
    if (! connected)
    	dialog();
    return connected;
}
private void dialog(){   
	   new AlertDialog.Builder(this)
	     .setMessage("No internet connection was found. Time and Beacon status can not be syncronized")
	     .setTitle("syncronization failed")
	     .setPositiveButton("try again", new DialogInterface.OnClickListener() {
	    	   
	       // Retrying calls checknetwork again, which opens a new dialog while still offline, so
	       // the user can repeat until connected or cancel.
	       public void onClick(DialogInterface dialog, int whichButton){

	           checknetwork();	
	       }
	     })
	    
	     .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	       // Cancel only closes the dialog; the time sync keeps its own retries.
	       public void onClick(DialogInterface dialog, int whichButton){
	       ;
	       }
	     })
	   .show();
	 }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);

    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	super.onOptionsItemSelected(item);
	// Any menu choice hides the navigation bar.
	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	switch(item.getItemId())
	{
	case R.id.about:
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("About");
	    builder.setMessage(Html.fromHtml("NCDXF Beacon <<BR>Version "+ Version+"<BR>(c)  2017 Example Apps LLC<BR>For feedback or suggestions info@maker.example"));
	    builder.setPositiveButton("ok", null);
	    builder.show(); 
	    return true;
	case R.id.privacy:
		// The help activity gets the asset page to load through the URL extra.
		Intent myIntent = new Intent(this,help.class);
		myIntent.putExtra("URL", "file:///android_asset/privacy.html");
		startActivityForResult(myIntent, HELP);
		return true;
     case R.id.other:
	     Intent myIntent2 = new Intent(this,help.class);
	     myIntent2 .putExtra("URL", "file:///android_asset/otherapps/index.html");
	     startActivityForResult(myIntent2, OTHER);
	     return true;
	case R.id.exit:
		finish();
        return true;		
		}
	// Menu ids not matched above are left unhandled.
	return false;
}
private void updateFromPreferences() {
	Context context = getApplicationContext();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	band = prefs.getInt(SPINNER,0);
}
private void updatePreferences() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SPINNER, band);
		// commit writes synchronously on the calling thread, here the UI thread via the spinner
		// listener.
		editor.commit();
}
/**
 * Tries up to 20 times. Each getntp call may block up to its 10 s receive timeout, so this runs on
 * its own thread and reports progress only through syncStatus.
 */
private void CheckTime()
{
	new Thread() {
    	boolean gottime = false;
    	int counter = 0;
        public void run() {
        	do {
        	// Set on every attempt, so the title shows this text in place of the clock until the
        	// loop ends.
        	syncStatus = "syncronizing time";	
            gottime = hamTime.getntp();
            counter++;
        	}while((! gottime )&&(counter < 20));
            if (! gottime)
            	syncStatus = "couldn't syncronize time";
            else
            	syncStatus = "";
        }
    }.start();	
}
}
