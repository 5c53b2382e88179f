/*
 * Represents a calendar date from 1999 on as day, month and year plus a cached day of year, with
 * static Gregorian helpers for leap years and month and year lengths. Both constructors validate
 * their input and fill all four fields, and comparison, subtraction and formatting read those
 * fields directly.
 */
package com.fennoza.utils.number;

import java.security.InvalidParameterException;
import java.text.NumberFormat;

public class EVDate {

    private static final int MONTHS_IN_A_YEAR = 12;
    private static final int[] DAYS_IN_MONTH = new int[]{31,28,31,30,31,30,31,31,30,31,30,31};
    private static final String[] MONTHS = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    /**
     * Divisible by 4 but not by 100, or divisible by 400: so 2000 and 2024 are leap years and 2100
     * is not.
     */
    public static boolean IsLeapYear(int year){
        return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400== 0);
    }

    public static int daysInMonth(int month,int year){
        if(month < 1 || month > MONTHS_IN_A_YEAR)
            return -1;
        if(month == 2 && IsLeapYear(year))
            return 29;
        return DAYS_IN_MONTH[month-1];
    }

    public static int daysInYear(int year) {
        int total_days = 0;
        for(int i=1;i<=MONTHS_IN_A_YEAR;i++) {
            total_days += EVDate.daysInMonth(i, year);
        }
        return total_days;
    }

    private int m_day;
    private int m_month;
    private int m_year;
    private int m_day_of_year;

    public EVDate(int day_of_year, int year)
    {
        if(year < 1999)
            throw new InvalidParameterException("y: " + year);
        if(day_of_year < 0 || day_of_year > EVDate.daysInYear(year))
            throw new InvalidParameterException("d: " + day_of_year + ", " + year);

        m_year = year;
        m_day_of_year = day_of_year;
        m_month = 1;
        // Subtracts whole month lengths until the remainder fits the current month: day 60 of 2021
        // becomes 29 in February, then 1 in March, giving 1 March, while in leap 2020 it stops at
        // 29 February.
        while(day_of_year > EVDate.daysInMonth(m_month,m_year)) {
            day_of_year -= EVDate.daysInMonth(m_month,m_year);
            m_month++;
        }
        m_day = day_of_year;
    }

    public EVDate(int day, int month, int year) {

        if(month > MONTHS_IN_A_YEAR || month < 1)
            throw new InvalidParameterException("m: " + month);
        if(year < 1999)
            throw new InvalidParameterException("y: " + year);
        if(day < 0 || day > EVDate.daysInMonth(month,year))
            throw new InvalidParameterException("d: " + day + ", " + month + ", " + year);

        m_day = day;
        m_month = month;
        m_year = year;

        // Adds the lengths of all earlier months, e.g. 1 March 2020 gives 1 + 31 + 29 = 61.
        m_day_of_year = day;
        for(int i=1;i<month;i++)
            m_day_of_year += EVDate.daysInMonth(i,year);
    }

    public boolean before(EVDate d)
    {
        EVDate d1 = this;
        EVDate d2 = d;
        // Compares year, then month, then day; equal dates return false.
        if(d1.m_year == d2.m_year) {
            if(d1.m_month == d2.m_month) {
                return d1.m_day < d2.m_day;
            }
            else
                return d1.m_month < d2.m_month;
        }
        else
            return d1.m_year < d2.m_year;
    }

    public int daysDifference(EVDate d) {
        EVDate d1 = this; // first date
        EVDate d2 = d; // second date
        int days = 0;
        // The result is d minus this in days: positive when d is later, negative when it is
        // earlier, zero when equal.
        if(d1.m_year == d2.m_year) {
            days = d2.m_day_of_year - d1.m_day_of_year;
        } else if(d1.before(d2)) { // d1 is more early than d2
            int bigger = d2.m_year;
            int smaller = d1.m_year;

            // Counts the rest of the earlier year, then the days into the later year, then every
            // full year between: 31/12/2020 to 1/1/2022 gives (366 - 366) + 1 + 365 = 366.
            days = EVDate.daysInYear(smaller) - d1.m_day_of_year;
            days += d2.m_day_of_year;
            if(bigger - smaller > 1) {
                for(int year=smaller+1;year<=bigger-1;year++) {
                    days += EVDate.daysInYear(year);
                }
            }
        } else { // d2 is more early than d1
            int bigger = d1.m_year;
            int smaller = d2.m_year;

            days = EVDate.daysInYear(smaller) - d2.m_day_of_year;
            days += d1.m_day_of_year;
            if(bigger - smaller > 1) {
                for(int year=smaller+1;year<=bigger-1;year++) {
                    days += EVDate.daysInYear(year);
                }
            }
            // The same count is taken from d2 and then negated, so the sign still means d minus
            // this.
            days = - days;
        }
        return days;
    }

    public EVDate copy() {
        // Rebuilds through the validating constructor, which also recomputes the day of year.
        return new EVDate(m_day,m_month,m_year);
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || o.getClass() != EVDate.class){
            return false;
        }
        EVDate d = (EVDate) o;
        return d.m_day == m_day && d.m_month == m_month && d.m_year == m_year;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * m_year + m_month) + m_day;
    }

    @Override
    public String toString() {
        return m_day + "/" + m_month + "/" + m_year;
    }

    public String toJDBCFormat() {
        // There is no zero padding, so 5/3/2021 gives 2021-3-5.
        return m_year + "-" + m_month + "-" + m_day;
    }

    public String toMedFormat() {
        // Pads the day to two digits, so 5/3/2021 prints as 05-Mar-2021; digit formatting follows
        // the default locale.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMinimumIntegerDigits(2);

        return nf.format(m_day) + "-" + MONTHS[m_month-1] + "-" + m_year;
    }

    public int getDay() {
        return m_day;
    }

    public int getMonth() {
        return m_month;
    }

    public int getYear() {
        return m_year;
    }

}
