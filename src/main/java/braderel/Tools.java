/*
 * Groups stateless static helpers: DES encryption to and from uppercase hex, formatting of dates,
 * times and money, the first and last dates of the current week, ten-day period, month and year,
 * day differences, and lenient string parsing that returns a default instead of throwing. The
 * period helpers read today from a default Calendar, move one field and pass the millisecond value
 * to formatDateTime, which picks one of three patterns. The hex converters serve des: byte2Hex
 * encodes ciphertext and hex2Byte reads it back.
 */
package braderel;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Tools
{
	/*
	 * DES加密/解密
	 */
	public static String des(String key, String info, boolean bEncrypt)
	{
		// Encrypting takes GBK text and returns uppercase hex; decrypting takes that hex and
		// decodes the bytes as GBK. Null input or any cipher failure gives null.
		if(info == null || key == null)
		{
			return null;
		}			

		// The key is the first 8 bytes of the key string in the platform default charset,
		// zero-padded when shorter; a 3-byte key fills bKey[0..2] and leaves the rest 0.
		byte[] bKey = new byte[8];
		byte[] bInfo = key.getBytes();
		int len;
		if(bInfo.length >= 8)
		{
			len = 8;
		}
		else
		{
			len = bInfo.length;
		}
		System.arraycopy(bInfo, 0, bKey, 0, len);
		try
		{
			if(bEncrypt)
			{
				bInfo = info.getBytes("GBK");
			}
			else
			{
				bInfo = hex2Byte(info);
			}
			String algorithm = "DES";

			// A bare "DES" name takes the provider's default mode and padding, so both directions
			// depend on the same provider defaults.
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(bEncrypt?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE, new SecretKeySpec(bKey, algorithm));
			byte bret[] = cipher.doFinal(bInfo);
			
			if(bEncrypt)
			{
				return byte2Hex(bret);
			}
			else
			{
				return new String(bret, "GBK");
			}			
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/*
	 * 十六进制转字节数组
	 */ 
	public static byte[] hex2Byte(String source)
	{
		if(source == null || source.length() == 0)
			return null;

		// Odd-length input drops its last character, so "0A1" yields the single byte 0x0A.
		byte[] bOut = new byte[source.length() / 2];
		for(int i = 0; i < bOut.length; i++)
		{
			try
			{	
				// A pair that is not hex leaves its byte at 0 instead of failing, so "ZZ01" gives
				// {0, 1}.
				bOut[i] = (byte)(Integer.parseInt(source.substring(i * 2, i * 2 + 2), 16) & 0xff);
			}
			catch(Exception e)
			{
				;
			}
		}
		
		return bOut;
	}

	/*
	 * 字节数组转十六进制
	 */ 		
	public static String byte2Hex(byte[] source)
	{
		if(source == null)
		{
			return "";
		}
		StringBuffer hexStr=new StringBuffer();
		int digital;
		for(int j = 0, len = source.length; j < len; j++)
		{
			// Masking maps negative bytes to 128..255, so -1 becomes 255, "ff" and finally "FF";
			// values below 16 get a leading zero, so 5 gives "05".
			digital = source[j] & 0xff;
			if(digital < 16)
			{
				hexStr.append('0');
			}
			hexStr.append(Integer.toHexString(digital));
		}
		return hexStr.toString().toUpperCase();
	}
	
	/*
	 * 格式化日期
	 */
	public static String formatDate(long longTime)
	{
		return formatDateTime(longTime, 0);
	}	

	public static String formatDate(Date dtTime)
	{
		// A null Date gives "" rather than a date.
		return dtTime != null ? formatDateTime(dtTime.getTime(), 0) : "";
	}	

	/*
	 * 格式化时间
	 */
	public static String formatTime(long longTime)
	{
		return formatDateTime(longTime, 1);
	}	

	public static String formatTime(Date dtTime)
	{
		return dtTime != null ? formatDateTime(dtTime.getTime(), 1) : "";
	}	

	/*
	 * 格式化日期时间
	 */
	public static String formatTimestamp(long longTime)
	{
		return formatDateTime(longTime, 2);
	}	

	public static String formatTimestamp(Date dtTime)
	{
		return dtTime != null ? formatDateTime(dtTime.getTime(), 2) : "";
	}	

	/*
	 * 格式化当前日期
	 */
	public static String formatDate()
	{
		return formatDateTime(System.currentTimeMillis(), 0);
	}

	/*
	 * 格式化当前时间
	 */
	public static String formatTime()
	{
		return formatDateTime(System.currentTimeMillis(), 1);
	}

	/*
	 * 格式化当前日期时间
	 */
	public static String formatTimestamp()
	{
		return formatDateTime(System.currentTimeMillis(), 2);
	}

	/*
	 * 开始星期
	 */
	public static String formatWeekBegin()
	{
		Calendar c = Calendar.getInstance();
		// Weeks run Monday to Sunday, whatever the default locale's first day of week.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		return formatDateTime(c.getTimeInMillis(), 0);
	}
	
	/*
	 * 结束星期
	 */
	public static String formatWeekEnd()
	{
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// Monday plus 6 days is that week's Sunday, rolling into the next month or year when
		// needed.
		c.add(Calendar.DAY_OF_MONTH, 6);

		return formatDateTime(c.getTimeInMillis(), 0);
	}

	/*
	 * 开始旬
	 */
	public static String formatTendaysBegin()
	{
		Calendar c = Calendar.getInstance();
		
		// Periods are days 1 to 10, 11 to 20 and 21 to the month's end, so day 31 begins on the 21st.
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Day 15 gives (14 / 10) * 10 + 1 = 11, and so does day 20.
		day = ((day - 1) / 10) * 10 + 1;
		if(day > 30)	day = 21;
		c.set(Calendar.DAY_OF_MONTH, day);
		
		return formatDateTime(c.getTimeInMillis(), 0);
	}
	
	/*
	 * 结束旬
	 */
	public static String formatTendaysEnd()
	{
		Calendar c = Calendar.getInstance();
		
		// Days 1 to 10 end on the 10th, days 11 to 20 on the 20th, and day 21 onward on the month's
		// last day.
		int day = (c.get(Calendar.DAY_OF_MONTH) - 1) / 10;
		// Day 10 gives 9 / 10 = 0 and ends on the 10th; day 25 gives 2 and takes the month-end
		// branch.
		if(day < 2)
			c.set(Calendar.DAY_OF_MONTH, (day + 1) * 10);
		else
		{
			// First of this month, forward one month, back one day gives the month's last day, so
			// February in a leap year ends on the 29th.
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
		}

		return formatDateTime(c.getTimeInMillis(), 0);
	}
	
	/*
	 * 开始月
	 */
	public static String formatMonthBegin()
	{
		Calendar c = Calendar.getInstance();
		
		c.set(Calendar.DAY_OF_MONTH, 1);

		return formatDateTime(c.getTimeInMillis(), 0);
	}
	
	/*
	 * 结束月
	 */
	public static String formatMonthEnd()
	{
		Calendar c = Calendar.getInstance();

		// Uses the same first-of-month, next-month, back-one-day steps, which handle every month
		// length and leap years.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);

		return formatDateTime(c.getTimeInMillis(), 0);
	}

	/*
	 * 开始年
	 */
	public static String formatYearBegin()
	{
		Calendar c = Calendar.getInstance();
		
		// Month 0 is January.
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);

		return formatDateTime(c.getTimeInMillis(), 0);
	}
	
	/*
	 * 结束年
	 */
	public static String formatYearEnd()
	{
		Calendar c = Calendar.getInstance();
		
		c.set(Calendar.MONTH, 0);
		// Day 0 of January resolves leniently to December 31 of the previous year; adding a year
		// then gives December 31 of the current year.
		c.set(Calendar.DAY_OF_MONTH, 0);
		c.add(Calendar.YEAR, 1);

		return formatDateTime(c.getTimeInMillis(), 0);
	}

	
	/*
	 * 格式化日期时间
	 */
	private static String formatDateTime(long value, int iType)
	{
		SimpleDateFormat dateFormat;
		switch(iType)
		{
		// The default label falls through to case 2, so any code other than 0 or 1 gives the full
		// date-time pattern.
		default:
		case 2:	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); break;
		case 0:	dateFormat = new SimpleDateFormat("yyyy-MM-dd"); break;
		case 1:	dateFormat = new SimpleDateFormat("HH:mm:ss"); break;
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(value);

		return dateFormat.format(c.getTime());
	}

	/*
	 * 返回两个日期相差的天数
	 */
	public static long dateDiff(long start, long end)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(0);
		// One day in milliseconds, normally 86,400,000. The span is taken in local time, so a
		// daylight-saving change does not shorten it. Division truncates toward zero, so 47
		// hours gives 1 and an end before start gives a negative count.
		c.add(Calendar.DAY_OF_YEAR, 1);
		
		return (end + c.getTimeZone().getOffset(end) - start - c.getTimeZone().getOffset(start)) / c.getTimeInMillis();
	}	

	public static long dateDiff(Date start, Date end)
	{
		// A null Date counts as epoch 0.
		long db = start != null ? start.getTime() : 0;
		long de = end != null ? end.getTime() : 0;
		
		return dateDiff(db, de);
	}
	
	public static long dateDiff(String start, String end)
	{
		long db = 0;
		long de = 0;
		try
		{
			db = java.sql.Date.valueOf(start).getTime();
			// valueOf expects yyyy-[m]m-[d]d; if start fails both values stay 0 and the result is
			// 0, while if only end fails the result comes out negative.
			de = java.sql.Date.valueOf(end).getTime();
		}
		catch(Exception e)
		{
			;
		}
		
		return dateDiff(db, de);

	}

	
	public static String nullToString(String v)
	{
		return v != null ? v : "";
	}
	
	/*
	 * 格式化金额字符串
	 */
	public static String formatCurrency(double d)
	{
		// Two fixed decimals without grouping, rounded with DecimalFormat's default half-even
		// mode, so 1234.5 gives "1234.50".
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(d);
	}

	public static String formatCurrency2(double d)
	{
		// Thousands are grouped and no integer digit is forced: 1234.5 gives "1,234.50" and 0.5
		// gives ".50". Symbols follow the default locale.
		DecimalFormat df = new DecimalFormat("#,###.00");
		return df.format(d);
	}
	
	/*
	 * 取一天的总毫秒数
	 */
	public static long getValueOfDay()
	{
		Calendar c = Calendar.getInstance();
		// Measures the first day after the epoch in the default time zone; dateDiff divides by the
		// same value.
		c.setTimeInMillis(0);
		c.add(Calendar.DAY_OF_YEAR, 1);
		
		return c.getTimeInMillis();
	}
	
	
	/*
	 * 相加时间
	 */
	public static long addTime(long time, int field, int amount)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// field is a Calendar field constant; add clamps overflow, so January 31 plus one MONTH
		// gives the last day of February.
		c.add(field, amount);
		
		return c.getTimeInMillis();
	}	
	
	/*
	 * 判断是否周末
	 */
	public static boolean isWeekend()
	{
		return isWeekend(System.currentTimeMillis());
	}
	
	/*
	 * 判断是否周末
	 */
	public static boolean isWeekend(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int day = c.get(Calendar.DAY_OF_WEEK);
		
		if(day == Calendar.SATURDAY || day == Calendar.SUNDAY)
		{
			return true;
		}
		
		return false;
	}	
	
	/*
	 * 判断是否周末
	 */
	public static boolean isWeekend(Date date)
	{
		// A null Date checks the epoch, which is a Wednesday or Thursday in every time zone, so it
		// gives false.
		long time = date != null ? date.getTime() : 0;

		return isWeekend(time);
	}	

	/*
	 * 字符串转数字
	 */
	public static long stringToLong(String s)
	{
		return stringToLong(s, 0);
	}

	public static long stringToLong(String s, long defaultValue)
	{
		long value = defaultValue;
		try
		{
			// Null, malformed or out-of-range text, such as "12a" or a value past the type's
			// limits, returns defaultValue; the other parse helpers below behave the same way.
			value = Long.parseLong(s);
		}
		catch(Exception e) { }			
		return value;
	}

	public static int stringToInt(String s)
	{
		return stringToInt(s, 0);
	}

	public static int stringToInt(String s, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			value = Integer.parseInt(s);
		}
		catch(Exception e) { }			
		return value;
	}

	public static short stringToShort(String s)
	{
		return stringToShort(s, (short)0);
	}

	public static short stringToShort(String s, short defaultValue)
	{
		short value = defaultValue;
		try
		{
			value = Short.parseShort(s);
		}
		catch(Exception e) { }			
		return value;
	}

	public static double stringToDouble(String s)
	{
		return stringToDouble(s, 0);
	}

	public static double stringToDouble(String s, double defaultValue)
	{
		double value = defaultValue;
		try
		{
			value = Double.parseDouble(s);
		}
		catch(Exception e) { }			
		return value;
	}

	public static Date stringToDate(String s)
	{
		// The fallback is the epoch, new Date(0).
		return stringToDate(s, new Date(0));
	}

	public static Date stringToDate(String s, Date defaultValue)
	{
		Date value = defaultValue;
		try
		{
			// Accepts only yyyy-[m]m-[d]d and returns a java.sql.Date, a subclass of Date.
			value = java.sql.Date.valueOf(s);
		}
		catch(Exception e) { }			
		return value;
	}
	
	public static java.sql.Date stringToSqlDate(String s)
	{
		return stringToSqlDate(s, new java.sql.Date(0));
	}

	public static java.sql.Date stringToSqlDate(String s, java.sql.Date defaultValue)
	{
		java.sql.Date value = defaultValue;
		try
		{
			value = java.sql.Date.valueOf(s);
		}
		catch(Exception e) { }			
		return value;
	}

	public static Time stringToSqlTime(String s)
	{
		return stringToSqlTime(s, new Time(0));
	}

	public static Time stringToSqlTime(String s, Time defaultValue)
	{
		Time value = defaultValue;
		try
		{
			// Expects hh:mm:ss.
			value = Time.valueOf(s);
		}
		catch(Exception e) { }			
		return value;
	}
	
	public static Timestamp stringToTimestamp(String s)
	{
		return stringToTimestamp(s, new Timestamp(0));
	}

	public static Timestamp stringToTimestamp(String s, Timestamp defaultValue)
	{
		Timestamp value = defaultValue;
		try
		{
			// Expects yyyy-[m]m-[d]d hh:mm:ss, with optional fractional seconds.
			value = Timestamp.valueOf(s);
		}
		catch(Exception e) { }			
		return value;
	}	


	public static void main(String[] args)
	{
		// Prints the uppercase hex ciphertext of "1234", with the key cut or padded to 8 bytes as
		// in des.
		System.out.println(Tools.des("<TEST_DES_KEY>", "1234", true));
	}


}
