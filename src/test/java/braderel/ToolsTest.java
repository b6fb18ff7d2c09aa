/*
 * Tests the static helpers in Tools: DES encryption to hex, hex conversions, date and period
 * formatting, whole-day differences, month arithmetic, currency formats and parsers that fall back
 * to defaults. Dates are built and formatted in the default time zone; the one test that changes
 * the zone restores it in finally, because the default is shared by the whole JVM. Period tests
 * read the current date, so they check relations between values rather than fixed strings.
 */
package braderel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class ToolsTest
{
	/**
	 * The long literal keeps products such as 48 * HOUR in long arithmetic.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@Test
	public void mainPrintsHexThatDecryptsToTestValue()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try
		{
			Tools.main(new String[0]);
		}
		finally
		{
			// Restoring in finally keeps System.out usable even when main throws.
			System.setOut(out);
		}
		// main prints one hex string, which must decrypt under the test key to the value 1234.
		assertEquals("1234", Tools.des("<TEST_DES_KEY>", buf.toString().trim(), false));
	}

	@Test
	public void desRoundTripsAndGivesNullOnFailure()
	{
		String hex = Tools.des("k", "secret", true);
		// Six bytes pad to one 8-byte DES block, and two uppercase hex digits per byte give 16
		// characters.
		assertTrue(hex.matches("[0-9A-F]{16}"));
		assertEquals("secret", Tools.des("k", hex, false));
		// Non-ASCII text survives the round trip, so encryption and decryption use the same
		// character encoding.
		assertEquals("中文密码", Tools.des("k", Tools.des("k", "中文密码", true), false));

		assertNull(Tools.des(null, "secret", true));
		assertNull(Tools.des("k", null, true));
		// A null key, null data or wrong key yields null, not an exception.
		assertNull(Tools.des("other", hex, false));
	}

	@Test
	public void hexConversions()
	{
		// An odd trailing digit is ignored; a non-hex pair such as ZZ becomes 0 instead of
		// failing.
		assertArrayEquals(new byte[] { (byte)0xA1 }, Tools.hex2Byte("A1F"));
		assertArrayEquals(new byte[] { 0, 1 }, Tools.hex2Byte("ZZ01"));
		assertNull(Tools.hex2Byte(""));
		// Each byte gives two uppercase digits, zero-padded: 10 gives 0A, 255 gives FF.
		assertEquals("0AFF", Tools.byte2Hex(new byte[] { 10, (byte)255 }));
	}

	@Test
	public void formatsGivenInstantAndNullDate()
	{
		Date d = new GregorianCalendar(2026, Calendar.DECEMBER, 7, 9, 5, 3).getTime();
		assertEquals("2026-12-07", Tools.formatDate(d));
		assertEquals("09:05:03", Tools.formatTime(d.getTime()));
		assertEquals("2026-12-07 09:05:03", Tools.formatTimestamp(d));
		assertEquals("", Tools.formatDate((Date)null));
	}

	private static void assertHolds(String begin, String day, String end)
	{
		// yyyy-MM-dd strings sort in date order, so plain string comparison checks the range.
		assertTrue(begin + ".." + end + " holds " + day, begin.compareTo(day) <= 0 && day.compareTo(end) <= 0);
	}

	private static String plus(String date, int field, int amount)
	{
		// Parses the date string, adds amount to the given Calendar field and formats the result
		// back to a date string.
		return Tools.formatDate(Tools.addTime(Tools.stringToDate(date).getTime(), field, amount));
	}

	@Test
	public void currentPeriodsHoldToday()
	{
		String today = Tools.formatDate();

		String begin = Tools.formatWeekBegin();
		assertHolds(begin, today, Tools.formatWeekEnd());
		// A week runs Monday to Sunday, so its end falls six days after its begin.
		assertEquals(Tools.formatWeekEnd(), plus(begin, Calendar.DAY_OF_MONTH, 6));
		Calendar monday = Calendar.getInstance();
		monday.setTime(Tools.stringToDate(begin));
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));

		begin = Tools.formatTendaysBegin();
		assertHolds(begin, today, Tools.formatTendaysEnd());
		// Ten-day periods start on the 1st, 11th or 21st.
		assertTrue(begin, begin.matches(".*-(01|11|21)"));

		begin = Tools.formatMonthBegin();
		assertTrue(begin.endsWith("-01"));
		assertEquals(Tools.formatMonthEnd(), plus(plus(begin, Calendar.MONTH, 1), Calendar.DAY_OF_MONTH, -1));
		assertHolds(begin, today, Tools.formatMonthEnd());

		String year = today.substring(0, 4);
		assertEquals(year + "-01-01", Tools.formatYearBegin());
		assertEquals(year + "-12-31", Tools.formatYearEnd());
	}

	@Test
	public void dateDiffTruncatesToWholeDays()
	{
		// 47 hours truncates to 1 day; reversed arguments give a negative count, and an
		// unparseable string gives 0.
		assertEquals(1, Tools.dateDiff(0, 47 * HOUR));
		assertEquals(-2, Tools.dateDiff(48 * HOUR, 0));
		assertEquals(16, Tools.dateDiff("2026-12-01", "2026-12-17"));
		assertEquals(0, Tools.dateDiff("bad", "2026-12-17"));

		TimeZone zone = TimeZone.getDefault();
		// Across the spring-forward day, 47 elapsed hours must still count as 2, so the string
		// form cannot just truncate milliseconds as the first assertion does.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try
		{
			// Clocks go forward on 2026-03-08, so these two days hold 47 hours.
			assertEquals(2, Tools.dateDiff("2026-03-07", "2026-03-09"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void addTimeAndIsWeekend()
	{
		long jan31 = new GregorianCalendar(2027, Calendar.JANUARY, 31).getTimeInMillis();
		// Adding a month to the 31st lands on the last day of the shorter month.
		assertEquals("2027-02-28", Tools.formatDate(Tools.addTime(jan31, Calendar.MONTH, 1)));
		assertTrue(Tools.isWeekend(Tools.stringToDate("2026-12-19")));
		assertTrue(Tools.isWeekend(Tools.stringToDate("2026-12-20")));
		assertFalse(Tools.isWeekend(Tools.stringToDate("2026-12-21")));
		assertFalse(Tools.isWeekend((Date)null));
	}

	@Test
	public void currencyFormats()
	{
		// formatCurrency keeps the leading zero; formatCurrency2 drops it and groups thousands
		// with commas.
		assertEquals("0.50", Tools.formatCurrency(0.5));
		assertEquals(".50", Tools.formatCurrency2(0.5));
		assertEquals("1,234.50", Tools.formatCurrency2(1234.5));
	}

	@Test
	public void parsersFallBackToDefaults()
	{
		assertEquals(7, Tools.stringToInt(null, 7));
		// Surrounding spaces are not trimmed, so " 5" falls back to 7; 2147483648 is one past the
		// int maximum and also falls back.
		assertEquals(7, Tools.stringToInt(" 5", 7));
		assertEquals(7, Tools.stringToInt("2147483648", 7));
		assertEquals(0, Tools.stringToLong("x"));
		// 32768 overflows a short and gives the default of 0.
		assertEquals(0, Tools.stringToShort("32768"));
		assertEquals(1.5, Tools.stringToDouble(null, 1.5), 0);
		assertEquals(new Date(0), Tools.stringToDate(""));
		assertEquals(0, Tools.stringToSqlDate("2026-13").getTime());
		assertEquals(0, Tools.stringToSqlTime("9h").getTime());
		// Bad or date-only input gives time 0; a fractional .5 second becomes 500000000
		// nanoseconds.
		assertEquals(new Timestamp(0), Tools.stringToTimestamp("2026-12-17"));
		assertEquals(500000000, Tools.stringToTimestamp("2026-12-17 09:05:03.5").getNanos());
	}
}
