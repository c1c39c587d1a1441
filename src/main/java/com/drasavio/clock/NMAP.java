/*
 * Draws a map bitmap, scaled to the view, with 18 beacon markers: the beacon in the current slot
 * is highlighted, and the rest are colored by service status. Clock's timer calls setcall every
 * tick, which stores the index and invalidates, so onDraw runs about ten times a second and also
 * drives the pulsing marker size. Statuses live in stat; they start from shared preferences and
 * are replaced when getData is called as the Status listener. Touching near a marker shows a toast
 * with its call, place and location, at most once a second.
 */
package com.drasavio.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

public class NMAP extends View implements Status.TCPReceiveListener {
      
      /**
       * Ratios of view size to bitmap size, set in onSizeChanged; map coordinates are multiplied
       * by them for drawing and divided by them for touch.
       */
      float scaleWidth;
      float scaleHeight;
      float newHeight;
      int width;
      int height;
      long start1;
      /**
       * cycle and circlesize pulse the radius of the current beacon's red circle.
       */
      boolean cycle = false;
      int circlesize = 1;
      /**
       * One status per beacon, at the same index as calls; 1 is drawn as in service, any other
       * value as out of service.
       */
      int stat[] = new int[18];
      Bitmap resizedBitmap = null;
      Bitmap bitmapOrg = null;

      /**
       * Marker centers in original-bitmap pixels as x, y pairs. Pair k belongs to calls[k],
       * callinfo[k] and callloc[k], so the four arrays must keep the same order and 18 entries.
       */
      int cord[] = {240,  93,
      205 ,  25,
      130 , 100,
      45 , 120,
      750,  220,
      630,  210,
      680,  100,
      550,  66,
      630,  125,
      550,  150,
      447,  195,
      460,  160,
      460,  110,
      437,  60,
      340,  115,
      261,  212,
      228,  175,
      245,  142};

      String calls[] ={"4U1UN" ,
   	                   "VE8AT", 
   	                   "W6WX"  ,
   	                   "KH6RS" ,
   	                   "ZL6B"  ,
   	                   "VK6RBP" ,
   	                   "JA2IGY" ,
   	                   "RR9O"   ,
   	                   "VR2B"   ,
   	                   "4S7B"  ,
   	                   "ZS6DN"   ,
   	                   "5Z4B"   ,
   	                   "4X6TU"  ,
   	                   "OH2B"   ,
   	                   "CS3B"   ,
   	                   "LU4AA"   ,
   	                   "OA4B"   ,
   	                   "YV5B"}  ;
       String  callinfo[] = {  "New York City",
       		  "Eureka, Nunavut", 
	 	      "Mt. Umunhum"  ,
	 	      "Laie",
	 	      "Masterton", 
			  "Rolystone", 
			  "Mt. Asama",
			  "Novosibirsk",
			  "Hong Kong",
			  "Colombo",
			  "Pretoria",
			  "Kariobangi",
			  "Tel Aviv",
			  "Lohja",
			  "Santo da Serra",
			  "Buenos Aires",
			  "Lima", 
			  "Caracas"};
       String callloc[] = {"40° 45' N \t73° 58' W \tFN30as",
			   "79° 59' N \t85° 57' W \tEQ79ax",
			   "37° 09' N \t121° 54' W \tCM97bd",
			   "21° 38' N \t157° 55' W \tBL11ap",
			   "41° 03' S \t175° 36' E \tRE78tw",
			   "32° 06' S \t116° 03' E \tOF87av",
			   "34° 27' N \t136° 47' E \tPM84jk",
			   "54° 59' N \t82° 54' E \tNO14kx",
			   "22° 16' N \t114° 09' E \tOL72bg",
			   "6° 6' N \t80° 13' E \tNJ06cc",
			   "25° 54' S \t28° 15' E \tKG44dc",
			   "1° 15' S \t36° 53' E \tKI88ks",
			   "32° 03' N \t34° 46' E \tKM72jb",
			   "60° 19' N \t24° 50' E \tKP20",
			   "32° 43' N \t16° 48' W \tIM12or",
			   "34° 37' S \t58° 21' W \tGF05tj",
			   "12° 04' S \t76° 57' W \tFH17mw",
			   "10° 25' N \t66° 51' W \tFK60nj"}; 
    /**
     * Time of the last toast, or of construction, for the one-second touch limit.
     */
    long start;
    Context context;
    Status connect;
	public  NMAP(Context context) {
        super(context);
   }
  public  NMAP(Context context, AttributeSet attrs) {
       super(context, attrs);
       this.context = context;
       // No toast can appear during the first second, since onTouchEvent measures from this time.
       start = SystemClock.elapsedRealtime(); 
	   // Starts from the last saved statuses; getData saves those of a fetch that read the file.
	   connect =new Status();
	   connect.setListener(this);
	   // context must be set before this call, since updateFromPreferences reads preferences
	   // through it.
	   updateFromPreferences();
	   
	   bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.map);
       width = bitmapOrg.getWidth();
	   height = bitmapOrg.getHeight();
   }
  @Override
  protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
	  super.onSizeChanged(xNew, yNew, xOld, yOld);
	  int newWidth = xNew;
      newHeight = yNew;
	  // For example, an 800-pixel-wide map in a 1600-pixel view gives scaleWidth 2, so cord x 240
	  // is drawn at 480.
	  scaleWidth = ((float) newWidth) / width;
	  scaleHeight = ((float) newHeight) / height;
      Log.v("A1", " "+xNew +" "+yNew+" "+xOld+" "+yOld + " "+ scaleHeight +" "+ scaleWidth + " "+width +" "+height);
  	  Matrix matrix = new Matrix();
  	  matrix.postScale(scaleWidth, scaleHeight);
      // The map is rescaled once per size change rather than per frame; onDraw draws this bitmap,
      // so it relies on this having run first.
      resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height,                           
    		  matrix, true); 
  	  
  }
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // From the start value 1, the radius drops to 0 on the first frame, then climbs from 1 to 7
      // and falls back to 1, turning at 7 (above 6) and at 1 (below 2).
      if (cycle)
      	circlesize++;
      else
      	circlesize--;
      if(circlesize > 6)
      	cycle = false;
      else if(circlesize < 2)
      	cycle = true;
      
      start1 = SystemClock.elapsedRealtime();
   	  Paint ptext = new Paint(Paint.ANTI_ALIAS_FLAG);
   	  Paint prect = new Paint(Paint.ANTI_ALIAS_FLAG);
   	  Paint pcircle = new Paint(Paint.ANTI_ALIAS_FLAG);
      Rect rect = new Rect();
   	  // Text size follows the horizontal scale, so labels grow with the map.
   	  ptext.setTextSize(16*scaleWidth);    
   	  ptext.setTypeface(Typeface.MONOSPACE);
      canvas.drawBitmap(resizedBitmap, 0, 0, null); 
   	
      int j;
      for (int i=0; i < cord.length; i+=2) {
      		 j = i /2;
    	     // call is the index from setcall. Only that beacon gets the dark-red label and, when
    	     // in service, a red circle whose radius pulses.
    	     if (j == call){
    	    	 if(stat[i/2] == 1) {
                     pcircle.setColor(Color.RED);
        	     	 canvas.drawCircle((cord[i] * scaleWidth), 
        					    (cord[i+1] * scaleHeight),
        					     (circlesize*scaleHeight),
        					     pcircle); 
                 }  else {
    	    	 pcircle.setColor(Color.BLACK);
		     	 canvas.drawCircle((cord[i] * scaleWidth),
	    					    (cord[i+1] * scaleHeight), 4*scaleHeight,
	    					    pcircle); 
                 } 
		     	 ptext.setColor(Color.WHITE);    	 
		     	 prect.setColor(Color.rgb(170, 0, 25));
    	     } else {
    	    	// Other beacons show white when in service and black otherwise, matching the
    	    	// legend below.
    	    	if(stat[i/2] == 1) {
                    pcircle.setColor(Color.WHITE);
                }  else {
    	    	    pcircle.setColor(Color.BLACK);
                }
		     	 ptext.setColor(Color.WHITE);    	 
		     	 prect.setColor(Color.rgb(128, 128, 128));
		    	 
		    	 canvas.drawCircle((cord[i] * scaleWidth),
					    (cord[i+1] * scaleHeight), 4*scaleWidth, 
					    pcircle); 
    	    }             	 
    	    // getTextBounds gives the box relative to the text's baseline origin. Offsetting it by
    	    // the same point passed to drawText lines it up with the text, and 3 px of padding is
    	    // then added.
    	    ptext.getTextBounds(calls[i/2], 0, calls[i/2].length(), rect);
    	    // Markers at x 700 or more take their label on the left and above, keeping it inside
    	    // the map; in cord, only 750 is that far right.
    	    if (cord[i] < 700) {
    	    	rect.offset((int)(cord[i] * scaleWidth) +(int)( 10*scaleWidth),(int)(cord[i+1] * scaleHeight)+( int)(5*scaleWidth)); // place label beside the point
    	        rect.set(rect.left - 3, rect.top - 3, rect.right + 3, rect.bottom + 3);  
    	        canvas.drawRect(rect,prect);
    	        canvas.drawText(calls[i/2], (cord[i] * scaleWidth)+(int)(10*scaleWidth),
		     		(cord[i+1] * scaleHeight)+(int)(5*scaleWidth), ptext);}
    	    else  
    	    {
    	    	rect.offset((int)(cord[i] * scaleWidth ) -(int)( 10*scaleWidth), (int)(cord[i+1] * scaleHeight)-( int)(11*scaleWidth)); // place label beside the point
    	        rect.set(rect.left - 3, rect.top - 3, rect.right + 3, rect.bottom + 3);  
    	        canvas.drawRect(rect,prect);	    	
    	        canvas.drawText(calls[i/2], (cord[i] * scaleWidth)-(int)(10*scaleWidth),
			     		(cord[i+1] * scaleHeight)-(int)(11*scaleWidth), ptext);
    	    }
    	}    
     // paint legend
    	prect.setColor(Color.GRAY);    
    	ptext.setColor(Color.WHITE);    	 
    	// Legend box from bitmap y 150 down to the bottom of the view, 200 bitmap pixels wide.
    	rect.set(0, (int)(150*scaleHeight), (int)(200*scaleWidth), (int)newHeight);
    	canvas.drawRect(rect,prect);
    	pcircle.setColor(Color.RED);
        canvas.drawCircle((10*scaleWidth),(170*scaleHeight), 4*scaleWidth, pcircle);
        canvas.drawText("transmitting",(30*scaleWidth),(175*scaleHeight),ptext);
        pcircle.setColor(Color.WHITE);
        canvas.drawCircle((10*scaleWidth),(200*scaleHeight), 4*scaleWidth, pcircle);
        canvas.drawText("in service",(30*scaleWidth),(205*scaleHeight),ptext);
        pcircle.setColor(Color.BLACK);
        canvas.drawCircle((10*scaleWidth),(230*scaleHeight), 4*scaleWidth, pcircle);
        canvas.drawText("out of service",(30*scaleWidth),(235*scaleHeight),ptext);
    	
   }
   @Override
   public boolean onTouchEvent(MotionEvent event) {
	   super.onTouchEvent(event);
	   // Touch points are mapped back to bitmap pixels so they can be compared with cord.
	   float x = event.getX()/scaleWidth;
	   float y = event.getY()/scaleHeight;
       
       for(int i=0; i < calls.length; i++)
       {
    	   int diffx = (int) Math.abs(x - cord[i*2]);
    	   int diffy = (int) Math.abs(y - cord[i*2+1]);
    	   // A hit lies within 40 bitmap pixels on both axes. Because start is reset after a
    	   // toast, one event shows only the first hit beacon in array order, and later touches
    	   // wait a second.
    	   if((diffx < 40) && (diffy < 40))
    		   if (SystemClock.elapsedRealtime()-start > 1000){ 
    	          Toast msg = 	Toast.makeText(context, calls[i] + " - "+ callinfo[i] +"   "+  callloc[i], Toast.LENGTH_SHORT);  
    	          msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);  
    	          msg.show();
    	          start = SystemClock.elapsedRealtime();
    	      }   
    	      
       }
	   // The event is always consumed.
	   return true;
   }
int call;
public void setcall(int slot){
    // Adding 17 mod 18 steps back one beacon: Clock's value 3 becomes index 2, and 0 becomes 17.
    call = (slot+17)%18;
    // invalidate schedules onDraw, which also advances the pulse.
    invalidate();
}


/**
 * Preference keys, one per stat index.
 */
private static final String CALL0 = "CALL0";
private static final String CALL1 = "CALL1";
private static final String CALL2 = "CALL2";
private static final String CALL3 = "CALL3";
private static final String CALL4 = "CALL4";
private static final String CALL5 = "CALL5";
private static final String CALL6 = "CALL6";
private static final String CALL7 = "CALL7";
private static final String CALL8 = "CALL8";
private static final String CALL9 = "CALL9";
private static final String CALL10 = "CALL10";
private static final String CALL11 = "CALL11";
private static final String CALL12 = "CALL12";
private static final String CALL13 = "CALL13";
private static final String CALL14 = "CALL14";
private static final String CALL15 = "CALL15";
private static final String CALL16 = "CALL16";
private static final String CALL17 = "CALL17";
private void updateFromPreferences() {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	// Each status defaults to 1, so all beacons show as in service until values are saved.
	stat[0] = prefs.getInt(CALL0,1);
    stat[1] = prefs.getInt(CALL1,1);
	stat[2] = prefs.getInt(CALL2,1);
	stat[3] = prefs.getInt(CALL3,1);
	stat[4] = prefs.getInt(CALL4,1);
	stat[5] = prefs.getInt(CALL5,1);
	stat[6] = prefs.getInt(CALL6,1);
	stat[7] = prefs.getInt(CALL7,1);
	stat[8] = prefs.getInt(CALL8,1);
	stat[9] = prefs.getInt(CALL9,1);
	stat[10] = prefs.getInt(CALL10,1);
	stat[11] = prefs.getInt(CALL11,1);
	stat[12] = prefs.getInt(CALL12,1);
	stat[13] = prefs.getInt(CALL13,1);
	stat[14] = prefs.getInt(CALL14,1);
	stat[15] = prefs.getInt(CALL15,1);
	stat[16] = prefs.getInt(CALL16,1);
	stat[17] = prefs.getInt(CALL17,1);
}
private void updatePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CALL0, stat[0]);
		editor.putInt(CALL1, stat[1]);
		editor.putInt(CALL2, stat[2]);
		editor.putInt(CALL3, stat[3]);
		editor.putInt(CALL4, stat[4]);
		editor.putInt(CALL5, stat[5]);
		editor.putInt(CALL6, stat[6]);
		editor.putInt(CALL7, stat[7]);
		editor.putInt(CALL8, stat[8]);
		editor.putInt(CALL9, stat[9]);
		editor.putInt(CALL10, stat[10]);
		editor.putInt(CALL11, stat[11]);
		editor.putInt(CALL12, stat[12]);
		editor.putInt(CALL13, stat[13]);
		editor.putInt(CALL14, stat[14]);
		editor.putInt(CALL15, stat[15]);
		editor.putInt(CALL16, stat[16]);
		editor.putInt(CALL17, stat[17]);
		// commit writes synchronously on the thread that called getData.
		editor.commit();
}
@Override
public void getData(int[] values) {
	// Copies values.length entries from the start: more than 18 makes arraycopy throw an
	// IndexOutOfBoundsException, and fewer leave the rest of stat unchanged.
	System.arraycopy(values, 0, stat, 0,values.length);
	if (connect.didConnect())
		updatePreferences();
	// The new statuses appear on the next redraw from setcall, whether or not they were saved.
	Log.v("A1", " "+Arrays.toString(stat));
}

}
