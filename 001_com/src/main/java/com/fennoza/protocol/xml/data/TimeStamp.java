package com.fennoza.protocol.xml.data;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date-Time manipulation class
 *
 */
public class TimeStamp {
	
	/**
	 * -200 marks a field as unset; getTimeInMillis and getDaysInMillis skip unset fields, so those
	 * keep the Calendar's current UTC value.
	 */
	public int year = -200;
	public int month = -200;
	public int day = -200;
	public int hour = -200;
	public int min = -200;
	public int sec = -200;
	public int millis = -200;

	/**
	 * The window fields are filled only by parseDateStamp and parseHourRange; setTime leaves them
	 * unchanged.
	 */
	public int first_hour = -200;
	public int first_min = -200;
	public int last_hour = -200;
	public int last_min = -200;

	
	public TimeStamp()
	{}
	
	public TimeStamp(long millis) {
		setTime(millis);
	}

	public TimeStamp(int y, int M, int d, int h, int m, int s, int millis) {
		// The shorter constructor sets the window fields to 0, not to the unset marker.
		this(y, M, d, h, m, s, millis, 0, 0, 0, 0);
	}

	public TimeStamp(int y, int M, int d, int h, int m, int s, int millis, int f_hour, int f_min, int l_hour, int l_min) {
		year = y;
		month = M;
		day = d;
		hour = h;
		min = m;
		sec = s;
		this.millis = millis;
		this.first_hour = f_hour;
		this.first_min = f_min;
		this.last_hour = l_hour;
		this.last_min = l_min;
	}

	/**
	 * Returns the given date in Millisecond
	 */
	public long getTimeInMillis() {
		// Months are stored 1-based, while Calendar is 0-based, hence month-1. Any unset field
		// takes the current time's value, not zero.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (year != -200) c.set(Calendar.YEAR, year);
		if (month != -200) c.set(Calendar.MONTH, month-1);
		if (day != -200) c.set(Calendar.DAY_OF_MONTH, day);
		if (hour != -200)c.set(Calendar.HOUR_OF_DAY, hour);
		if (min != -200) c.set(Calendar.MINUTE, min);
		if (sec != -200) c.set(Calendar.SECOND, sec);
		if (millis != -200) c.set(Calendar.MILLISECOND, millis);
		return c.getTimeInMillis();

	}

	/**
	 * Converts the given time in Millisecond to TimeStamp
	 */
	public void setTime(long millisec) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millisec);
		year = c.get(Calendar.YEAR);
		// Converts Calendar's 0-based month back to 1-based, e.g. MONTH 0 gives month 1.
		month = c.get(Calendar.MONTH)+1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		millis = c.get(Calendar.MILLISECOND);
	}

	/**
	 * Returns the given date in Millisecond
	 */
	public long getDaysInMillis() {
		// only the date fields are set
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The time of day stays at the moment of the call, so two calls differ by whole days plus
		// the few milliseconds between them.
		if (year != -200) c.set(Calendar.YEAR, year);
		if (month != -200) c.set(Calendar.MONTH, month-1);
		if (day != -200) c.set(Calendar.DAY_OF_MONTH, day);
		return c.getTimeInMillis();

	}

	/**
	 * Returns the difference in Days between two TimeStamps
	 */
	public int getDiffInDays(TimeStamp ts) {
		// Any unset date field on either side yields 0, the same result as the same day.
		if (year == -200 || month == -200 || day == -200 ||
			ts.year == -200 || ts.month == -200 || ts.day == -200)
			return 0;
		
		// get the difference, rounded to the nearest day
		long diff = getDaysInMillis() - ts.getDaysInMillis();
		// 86,400,000 ms, which fits in an int. Adding half a day before the truncating divide
		// rounds away from zero. For example, 3 days plus 2 ms gives (259,200,002 + 43,200,000) /
		// 86,400,000 = 3, and -259,200,002 gives -3.
		long day = 24*60*60*1000;
		if (diff < 0)
			diff -= day/2;
		else
			diff += day/2;
		
		// translate to days (integer)
		diff /= day;
		return (int)diff;
	}
	
	/**
	 * Parses date and hour in the format YY/MM/DD-HH
	 */
	public boolean parseDateAndHour(String date)
	{
		if (date == null) return false;
		try
		{
			// \d+ takes any number of digits, so "2024/1/5-7" matches and the year is stored as
			// written. A digit run too long for an int throws and returns false, but fields parsed
			// before it stay overwritten.
			Pattern p = Pattern.compile("(\\d+)/(\\d+)/(\\d+)-(\\d+)");
			Matcher match = p.matcher(date);
			// groupCount() counts the pattern's groups rather than the matched ones, so here it is
			// always 4.
			if (match.matches() && (match.groupCount() == 4))
			{
				year = Integer.parseInt(match.group(1));
				month = Integer.parseInt(match.group(2));
				day = Integer.parseInt(match.group(3));
				hour = Integer.parseInt(match.group(4));
				
				return true;
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		return false;
	}

	/**
	 * Parses date and time in the format YY/MM/DD-HH:MM:SS
	 */
	public boolean parseDateAndTime(String date)
	{
		if (date == null) return false;
		// millis is not touched by this parse.
		Pattern p = Pattern.compile("(\\d+)/(\\d+)/(\\d+)-(\\d+):(\\d+):(\\d+)");
		try
		{
			Matcher match = p.matcher(date);
			if (match.matches() && (match.groupCount() >= 3))
			{
				year = Integer.parseInt(match.group(1));
				month = Integer.parseInt(match.group(2));
				day = Integer.parseInt(match.group(3));
				hour = Integer.parseInt(match.group(4));
				min = Integer.parseInt(match.group(5));
				sec = Integer.parseInt(match.group(6));
				
				return true;
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		return false;
	}

	/**
	 * Parses date stamps in a string of the format:
	 *   NNNN/NN/NN{-HH:MM-HH:MM}
	 *   
	 * (Inside braces means it's optional)
	 */
	public boolean parseDateStamp(String date)
	{
		if (date == null) return false;
		Pattern p = null;

		// Any '-' selects the range pattern. A date with a dash but no valid range then fails
		// instead of falling back to the plain date pattern.
		if (date.contains("-"))
			p = Pattern.compile("(\\d+)/(\\d+)/(\\d+)-(\\d+):(\\d+)-(\\d+):(\\d+)");
		else
			p = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");
		
		try
		{
			Matcher match = p.matcher(date);
			if (match.matches() && (match.groupCount() >= 3))
			{
				year = Integer.parseInt(match.group(1));
				month = Integer.parseInt(match.group(2));
				day = Integer.parseInt(match.group(3));
				
				// parse time ranges
				if (match.groupCount() == 7)
				{
					first_hour = Integer.parseInt(match.group(4));
					first_min = Integer.parseInt(match.group(5));
					last_hour = Integer.parseInt(match.group(6));
					last_min = Integer.parseInt(match.group(7));
				}
				else		// default to a full day
				{
					// With no range given, the window is 00:00 to 23:59.
					first_hour = 0;
					first_min = 0;
					last_hour = 23;
					last_min = 59;
				}
				
				return true;
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		return false;
	}
	
	/**
	 * Parses an hour range in a string of the format:
	 *   HH:{MM-MM}
	 *   
	 * (Inside braces means it's optional)
	 */
	public boolean parseHourRange(String hours)
	{
		if (hours == null) return false;
		Pattern p = null;

		// Without '-', the input must end in a colon, e.g. "14:", which gives the window 14:00 to
		// 14:59.
		if (hours.contains("-"))
			p = Pattern.compile("(\\d+):(\\d+)-(\\d+)");
		else
			p = Pattern.compile("(\\d+):");
		
		try
		{
			Matcher match = p.matcher(hours);
			if (match.matches() && (match.groupCount() >= 1))
			{
				hour = Integer.parseInt(match.group(1));
				
				// parse time ranges
				if (match.groupCount() == 3)
				{
					first_min = Integer.parseInt(match.group(2));
					last_min = Integer.parseInt(match.group(3));
				}
				else		// default to a full hour
				{
					first_min = 0;
					last_min = 59;
				}
				
				return true;
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		return false;
	}
	
	/**
	 * Returns the value with appropriate zeroes added
	 */
	public String addZeroes(int v)
	{
		// Pads to three digits for milliseconds: 5 gives "005" and 42 gives "042". Negative values
		// also take the prefix, e.g. -200 gives "00-200".
		if (v < 10)
			return ("00" + v);
		if (v < 100)
			return ("0" + v);

		return String.valueOf(v);
	}

	/**
	 * Returns the value with a zero added
	 */
	public String addZero(int v)
	{
		if (v < 10)
			return ("0" + v);

		return String.valueOf(v);
	}

	/**
	 * Prints the date-time string
	 */
	@Override
	public String toString()
	{
		// The year is not padded.
		return (year + "/" + addZero(month) + "/" + addZero(day) + "-" + addZero(hour) + ":" + addZero(min) + ":" + addZero(sec) + "." + addZeroes(millis));
	}

	/**
	 * Prints the date string (YY/MM/DD)
	 */
	public String printDate()
	{
		return (year + "/" + addZero(month) + "/" + addZero(day));
	}

	/**
	 * Prints the date and hour string (YY/MM/DD-HH)
	 */
	public String printDateAndHours()
	{
		return (year + "/" + addZero(month) + "/" + addZero(day) + "-" + addZero(hour));
	}

	/**
	 * Prints the date time string (YY/MM/DD-HH:MM:SS)
	 */
	public String printDateAndTime()
	{
		return (year + "/" + addZero(month) + "/" + addZero(day) + "-" + addZero(hour) + ":" + addZero(min) + ":" + addZero(sec));
	}
}
