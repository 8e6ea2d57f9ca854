/*
 * A mutable 64-bit flag set with chainable setters, plus static helpers that do the same bit work
 * on plain longs.
 */
package cz.sytanor.asap.comm.client;

public class Bits {
	private long v;
	public Bits() {
	}
	public Bits(long value) {
		v = value;
	}
	public Bits add(Bits b) {
		return merge(b.v);
	}
	public Bits subtract(Bits b) {
		// (v | b) ^ b clears exactly b's bits. For example, with v=1010 and b=0110, v|b gives
		// 1110, and XOR with b gives 1000.
		v = (v | b.v) ^ b.v;
		return this;
	}
	public Bits merge(long v) {
		this.v |= v;
		return this;
	}
	public Bits subtract(long v) {
		this.v = (this.v | v) ^ v;
		return this;
	}
	public Bits set(int index) {
		// 1L keeps the shift in long arithmetic, so indexes 32 to 63 work. Java uses only the low
		// six bits of the shift count, so index 64 acts as index 0.
		v |= 1L << index;
		return this;
	}
	public Bits remove(int index) {
		v = (v | 1L << index) ^ 1L << index;
		return this;
	}
	public Bits set(int index, boolean set) {
		v = set ? v | (1L << index) : (v | 1L << index) ^ 1L << index;
		return this;
	}
	public boolean isSet(int index) {
		return (v & 1L << index) != 0L;
	}
	public Bits clear() {
		v = 0L;
		return this;
	}
	/**
	 * Drops the high 32 bits, so flags at index 32 and above are lost.
	 */
	public int intValue() { return (int) v; }
	public long longValue() { return v; }
	
	/* static helper methods */
	
	public static long bitVal(int index) {
		return (1L << index);
	}
	public static boolean hasBit(long value, int index) {
		return (value & (1L << index)) != 0L;
	}
	public static long setBit(long value, int index, boolean set) {
		return set ? value | (1L << index) : (value | 1L << index) ^ 1L << index;
	}
}
