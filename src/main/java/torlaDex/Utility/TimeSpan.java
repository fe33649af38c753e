/*
 * A tick count that DateTime's Substract methods take and return.
 */
package torlaDex.Utility;

/**
 * A time interval, in ticks of 100 ns.
 */
public class TimeSpan {
	static final long TicksPerSecond = 10000000L;
	static final long TicksPerDay = 86400L * TicksPerSecond;

	final long ticks;

	TimeSpan(long pTicks) {
		ticks = pTicks;
	}

	public TimeSpan(int pDays, int pHours, int pMinutes, int pSeconds) {
		// Widened to long before multiplying: 1 day 2 hours gives 93,600 s, or 936,000,000,000
		// ticks.
		this((((pDays * 24L + pHours) * 60L + pMinutes) * 60L + pSeconds) * TicksPerSecond);
	}

	public int Days() {
		return (int)(ticks / TicksPerDay);
	}
}
