/*
 * Keeps the device clock's offset from an NTP server in timediff and applies it when formatting
 * local and GMT times and when finding the current 10-second beacon slot. getntp sends one
 * request, measures the offset from the four timestamps and stores it in milliseconds. Until a
 * call succeeds, timediff stays 0 and the raw device time is used.
 */
package com.drasavio.clock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HamTime {
	/**
	 * Milliseconds to add to the device clock; positive when the device is behind the server.
	 */
	long timediff = 0; 

	String DATE_FORMAT = "HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	public HamTime()
	{
		
	}
	public String current()
	{  
	  Calendar c=Calendar.getInstance(); 
	  long millis=c.getTimeInMillis();
	  millis+= timediff;
      c.setTimeInMillis(millis);
	  return "Local Time: "+sdf.format(c.getTime());
	}
	public String hamGmtTime()
	{    Calendar c=Calendar.getInstance(); 
		  long millis=c.getTimeInMillis();
		  millis += timediff;
		  // remove time zone offset
		  millis -= c.getTimeZone().getOffset(c.getTimeInMillis());
	      c.setTimeInMillis(millis);
		  return "GMT: "+sdf.format(c.getTime());
	}
	public long getslot(){

		  Calendar c=Calendar.getInstance(); 
		  
		  long millis=c.getTimeInMillis();
		  millis += timediff;
    	
	      c.setTimeInMillis(millis);
	      // Slots repeat every 180 s as 18 slots of 10 s, numbered 1 to 18; the %3600 leaves the
	      // result unchanged since 3600 is a multiple of 180. At 1000 s past the epoch: 1000%180 =
	      // 100, 100/10 = 10, so slot 11.
	      long slot = (((c.getTimeInMillis()/1000)%3600)%180)/10+1;			
		  
		  return slot;
	}
    public boolean getntp() {
        boolean returnvalue = true;
        DatagramSocket socket = null;
    	try {
            String serverName = "time.nist.gov"; // or another NTP server
            socket = new DatagramSocket();
            socket.setSoTimeout(10000);
            InetAddress address = InetAddress.getByName(serverName);
            // NTP timestamps count seconds from 1900, hence the 2208988800 s added to Unix time
            // below; byte 40 is where the NTP packet layout keeps the transmit timestamp.
            byte[] buf = new ntp().toByteArray();
            DatagramPacket packet =
                new DatagramPacket(buf, buf.length, address, 123);

            // Set the transmit timestamp *just* before sending the packet
            ntp.encodeTimestamp(packet.getData(), 40,
                (System.currentTimeMillis()/1000.0) + 2208988800.0);
            socket.send(packet);


            // Get response
            packet = new DatagramPacket(buf, buf.length);
            // The reply overwrites the request buffer. A silent server makes this throw after the
            // 10 s timeout set above, which the catch turns into a false result.
            socket.receive(packet);

            // Immediately record the incoming timestamp
            double destinationTimestamp =
                (System.currentTimeMillis()/1000.0) + 2208988800.0;

            // Process response
            ntp timeInfo = new ntp(packet.getData());
            // Offset = ((server receive − client send) + (server send − client receive)) / 2. With
            // 100.0, 100.6, 100.7 and 100.3 s, this is (0.6 + 0.4)/2 = 0.5 s, stored as timediff
            // 500.
            double localClockOffset =
            	((timeInfo.receiveTimestamp - timeInfo.originateTimestamp) +
            	(timeInfo.transmitTimestamp - destinationTimestamp))/2;

            timediff=(long) (localClockOffset*1000);
        } catch (IOException e) {
            e.printStackTrace();
            returnvalue = false;
        } finally {
            if (socket != null)
                socket.close();
        }
    	return returnvalue;
    }
}
