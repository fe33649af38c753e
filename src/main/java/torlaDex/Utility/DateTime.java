package torlaDex.Utility;

import java.time.Instant;

/**
 * A point in time in the .NET binary form: ticks of 100 ns since 0001-01-01 in the low 62 bits,
 * the kind in the top 2 bits (UTC = 0x4000000000000000).
 */
public class DateTime {
	private static final long TicksMask = 0x3FFFFFFFFFFFFFFFL;
	private static final long KindUtc = 0x4000000000000000L;
	// ticks from 0001-01-01 to 1970-01-01
	private static final long UnixEpochTicks = 621355968000000000L;

	private long ticks;
	private final long kind;

	private DateTime(long pTicks, long pKind) {
		ticks = pTicks;
		kind = pKind;
	}

	public static DateTime FromBinary(long pData) {
		return new DateTime(pData & TicksMask, pData & ~TicksMask);
	}

	public static DateTime UtcNow() {
		Instant now = Instant.now();
		return new DateTime(UnixEpochTicks + now.getEpochSecond() * TimeSpan.TicksPerSecond + now.getNano() / 100, KindUtc);
	}

	public long ToBinary() {
		return ticks | kind;
	}

	public int CompareTo(DateTime pOther) {
		return Long.compare(ticks, pOther.ticks);
	}

	/**
	 * Subtracts pSpan from this DateTime in place.
	 * @return this
	 */
	public DateTime Substract(TimeSpan pSpan) {
		ticks -= pSpan.ticks;
		return this;
	}

	public TimeSpan Substract(DateTime pOther) {
		return new TimeSpan(ticks - pOther.ticks);
	}
}
