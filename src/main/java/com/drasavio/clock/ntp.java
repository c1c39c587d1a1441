package com.drasavio.clock;

/**
 * The 48-byte NTP packet (RFC 4330): leap indicator, version and mode in byte 0, and the
 * originate, receive and transmit timestamps at bytes 24, 32 and 40. Timestamps are seconds since
 * 1 January 1900, with the fraction after the point.
 */
public class ntp {
	private static final int MODE_CLIENT = 3;
	private static final int VERSION = 4;

	double originateTimestamp = 0;
	double receiveTimestamp = 0;
	double transmitTimestamp = 0;

	/**
	 * A client request, stamped with the current time as its transmit timestamp.
	 */
	public ntp() {
		transmitTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
	}

	/**
	 * A packet read from its bytes, such as a server's reply.
	 */
	public ntp(byte[] array) {
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = (byte) (VERSION << 3 | MODE_CLIENT); // leap indicator 0
		encodeTimestamp(p, 24, originateTimestamp);
		encodeTimestamp(p, 32, receiveTimestamp);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	/**
	 * Writes the timestamp as 32 bits of whole seconds and 32 bits of fraction, big-endian.
	 */
	public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
		long seconds = (long) timestamp;
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 0; i < 4; i++) {
			array[pointer + i] = (byte) (seconds >>> (24 - 8 * i));
			array[pointer + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
		}
	}

	static double decodeTimestamp(byte[] array, int pointer) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (array[pointer + i] & 0xff);
			fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xff);
		}
		return seconds + fraction / 4294967296.0;
	}
}
