/*
 * Converts between Java Dates and database time, which is seconds since the epoch held in a
 * double. It also formats and shifts dates using Joda-Time and the device's locale settings.
 * Formatters are fetched from the app Context on every call, so they follow the user's current
 * settings. The midnight helpers differ only in the time zone where midnight is built.
 */
package com.garrolor.cloud.android.business.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class TimeController {
	
	/**
	 * The order of the two dates does not matter because the absolute value is returned; null on
	 * either side gives 0.
	 */
	public static int secondsBetween(Date earlierDate, Date laterDate){
		if( earlierDate == null || laterDate == null ) return 0;
		
		DateTime start = new DateTime(earlierDate, DateTimeZone.UTC);
    	DateTime end = new DateTime(laterDate, DateTimeZone.UTC);
        Duration dur = new Duration(start, end);
        return Math.abs((int)dur.getStandardSeconds());
	}
	
	/**
	 * Partial minutes are truncated, e.g. dates 119 seconds apart give 1.
	 */
	public static int minutesBetween(Date earlierDate, Date laterDate){
		if( earlierDate == null || laterDate == null ) return 0;
		
		DateTime start = new DateTime(earlierDate, DateTimeZone.UTC);
    	DateTime end = new DateTime(laterDate, DateTimeZone.UTC);
        Duration dur = new Duration(start, end);
        return Math.abs((int)dur.getStandardMinutes());
	}
	
	public static Date now() {
		return new Date();
	}
	
    public static double nowTicks() {
        return convertJavaDateToDatabaseTime(new Date());
    }
    
	public static Date convertDatabaseTimeToJavaDate(double inSeconds) {
		Date javaDate = new Date();
		javaDate.setTime(convertDatabaseTimeToJavaTicks(inSeconds));			
		return javaDate;
	}
	
	public static long convertDatabaseTimeToJavaTicks(double inSeconds)
	{
		// Truncates toward zero, e.g. 1.9999 s becomes 1999 ms.
		long javaTicks = (long)(inSeconds*1000);
		return javaTicks;
	}
	
	/**
	 * Joins the device's short date format and time format with a space, both in the default time
	 * zone.
	 */
	public static String formatDateAndTimeInLocal(final Date date){
		return getShortDateTimeFormatter().format(date) + " " + getShortTimeFormatter().format(date);
	}
	
	public static String formatDateInLocal(final Date date){
		return getShortDateFormatter().format(date);
	}

  	private static DateFormat getShortDateTimeFormatter(){
  		return android.text.format.DateFormat.getDateFormat(Util.getApplicationInterface().getContext());
  	}
  	
  	private static DateFormat getShortTimeFormatter(){
  		return android.text.format.DateFormat.getTimeFormat(Util.getApplicationInterface().getContext());
  	}
  	
  	private static DateFormat getShortTimeGMTFormatter(){
  		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Util.getApplicationInterface().getContext());
 		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
 		return timeFormat;
  	}
	
    private static DateFormat getShortDateFormatter(){
 		return android.text.format.DateFormat.getDateFormat(Util.getApplicationInterface().getContext());
  	}

    private static DateFormat getShortDateGMTFormatter(){
 		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(Util.getApplicationInterface().getContext());
 		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));				
 		return dateFormat;
  	}
    
    /**
     * Wrapping the date in a UTC DateTime and calling toDate keeps the same instant, so only the
     * formatter's GMT zone decides which day is shown.
     */
    public static String formatDateInGMT(final Date date){
    	//Formats the date with the short date format in the GMT time zone.
    	return getShortDateGMTFormatter().format(new DateTime(date, DateTimeZone.UTC).toDate());
    }
			
    /**
     * 1500 ms becomes 1.5 seconds, and convertDatabaseTimeToJavaTicks turns it back into 1500.
     */
    public static double convertJavaDateToDatabaseTime(Date inDate) {		
		return inDate.getTime()/1000.0;
	}

	public static Date transformDateToLocalDate(final Date date) {
		// Keeps the UTC calendar day of date but replaces its time with the current local time of
		// day, e.g. an instant late on day D in UTC gives day D at the present local clock time.
		return new DateTime(date, DateTimeZone.UTC).toLocalDate().toDateTimeAtCurrentTime().toDate();
	}
	
	public static Date getNow() {
		return new Date();
	}
	
	public static int getYear(Date date) {
		// The year is taken in the default time zone.
		return new DateTime(date).getYear();
	}
	
	public static int getCurrentYear(){
		return getYear(now());
	}
	
	public static String getCurrentYearAsString(){
		DateTime dt = new DateTime(TimeController.now());
		
		return Integer.toString(dt.getYear());
	}
	
	/**
	 * Calendar rolls over months and years, so adding 1 to the last day of a month lands on the
	 * 1st of the next month; negative counts go back.
	 */
	public static Date addDay(Date date, int dayCount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, dayCount);		
		return c.getTime();
	}
	
	/// <summary>
	/// Returns a Date representing local midnight of the day specified by date
	/// NOTE: date is assumed to be a date in the local timezone
	/// </summary>
	public static Date getMidnightDateTime(final Date date){		
		DateTime inDate = new DateTime(date);
		return new DateMidnight(inDate.getYear(), inDate.getMonthOfYear(), inDate.getDayOfMonth()).toDate(); 
	}

	public static Date getMidnightDate() {
		return getMidnightDateTime(getNow());		
	}
	
	/// <summary>
	/// Returns a Date representing UTC midnight of the day specified by date
	/// NOTE: date is assumed to be a date in the local timezone
	/// </summary>
	public static Date getGMTMidnightDateTime(final Date date){		
		// Year, month and day come from the default zone, and midnight is then built in UTC. For
		// example, 20:00 local on day D in a zone five hours behind UTC (01:00 UTC on D+1) gives
		// 00:00 UTC on day D.
		DateTime inDate = new DateTime(date);
		return new DateMidnight(inDate.getYear(), inDate.getMonthOfYear(), inDate.getDayOfMonth(), DateTimeZone.UTC).toDate(); 
	}

	public static Date getGMTMidnightDate() {
		return getGMTMidnightDateTime(getNow());		
	}
}
