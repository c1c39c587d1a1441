/*
 * Checks HamTime's NTP exchange against an NtpServer on loopback port 123, and the ntp packet's
 * byte layout, without Android. getntp returns true and sets timediff to the server's offset when
 * a reply comes, and returns false with timediff unchanged when nothing answers.
 */
package com.drasavio.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import stubs.NtpServer;

public class HamTimeTest {
    @Test
    public void getntpSetsTimediffFromTheServersReply() throws Exception {
        HamTime time = new HamTime();
        try (NtpServer server = new NtpServer(-250_000)) {
            assertTrue(time.getntp());
        }
        // A server 250 s behind gives a timediff of -250 000 ms, within 200 ms for the round trip.
        assertEquals(-250_000, time.timediff, 200);
    }

    @Test
    public void getntpWithNoServerAnsweringFailsAndKeepsTimediff() {
        HamTime time = new HamTime();
        time.timediff = 1234;
        // No NtpServer is open, so nothing answers on port 123.
        assertFalse(time.getntp());
        assertEquals(1234, time.timediff);
    }

    @Test
    public void ntpTimestampsSurviveEncodingAndParsing() {
        byte[] packet = new ntp().toByteArray();
        assertEquals(48, packet.length);
        assertEquals(0x23, packet[0]); // leap 0, version 4, mode 3: a client request
        // The fractions .25, .5 and .75 are exact in binary: 0.25 times 2^32 is 0x40000000, which
        // decodes back to exactly 0.25.
        ntp.encodeTimestamp(packet, 24, 3_913_000_000.25);
        ntp.encodeTimestamp(packet, 32, 3_913_000_001.5);
        ntp.encodeTimestamp(packet, 40, 3_913_000_002.75);
        ntp parsed = new ntp(packet);
        assertEquals(3_913_000_000.25, parsed.originateTimestamp, 1e-6);
        assertEquals(3_913_000_001.5, parsed.receiveTimestamp, 1e-6);
        assertEquals(3_913_000_002.75, parsed.transmitTimestamp, 1e-6);
    }
}
