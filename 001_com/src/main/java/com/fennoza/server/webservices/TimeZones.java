/*
 * Holds a fixed, in-memory list of time zone entries and looks up single entries by id. Each entry
 * carries three strings: a name, a label that starts with a GMT offset, and a tz database zone id.
 * Loading the class builds the public array first. It then streams the array once into a private
 * map keyed by each entry's getId value. After that, getByID only reads the map, so a lookup takes
 * one hash probe and never scans the array. If building the map fails, the failure appears on
 * first use of the class, not on a later lookup.
 */
package com.fennoza.server.webservices;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every member is static, so all callers share one array and one map for as long as the class
 * stays loaded. Nothing here keeps per-instance state, so creating an instance gives no extra
 * behaviour. Two views are offered: timeZoneInfos lists every entry in offset order, for uses that
 * need them all, and getByID answers one id at a time. Both views start out holding the same entry
 * objects, because the map stores the array's own elements rather than new ones.
 */
public class TimeZones {
    /**
     * Entries are grouped by the offset shown in their labels, rising from (GMT-12:00) to
     * (GMT+13:00). The third value is a tz database zone id. Its "Etc/GMT" sign is the reverse of
     * the label's: "(GMT-12:00)" maps to "Etc/GMT+12", and "(GMT+01:00)" maps to "Etc/GMT-1".
     * Several entries share one zone id; "Etc/GMT+12" and "America/Chicago"
     * each appear twice. That value therefore cannot act as a unique key here. This array must
     * stay declared above tzLookup. Static fields are initialized in textual order, so otherwise
     * Stream.of would get a null array and class initialization would fail. Replacing this field
     * or any of its slots after loading does not change what getByID returns.
     */
    public static TimeZoneInfo[] timeZoneInfos = new TimeZoneInfo[]{
            new TimeZoneInfo("Military Time Zone Yankee", "(GMT-12:00) Military Time Zone Yankee", "Etc/GMT+12"),
            new TimeZoneInfo("Dateline Standard Time", "(GMT-12:00) International Date Line West", "Etc/GMT+12"),
            new TimeZoneInfo("Military Time Zone X-ray", "(GMT-11:00) Military Time Zone X-ray", "Etc/GMT+11"),
            new TimeZoneInfo("Samoa Standard Time", "(GMT-11:00) Samoa", "Pacific/Samoa"),
            new TimeZoneInfo("UTC-11", "(GMT-11:00) Coordinated Universal Time-11", "Etc/GMT+11"),
            new TimeZoneInfo("Military Time Zone Whiskey", "(GMT-10:00) Military Time Zone Whiskey", "Etc/GMT+10"),
            new TimeZoneInfo("Hawaiian Standard Time", "(GMT-10:00) Hawaii", "Pacific/Honolulu"),
            new TimeZoneInfo("Military Time Zone Victor", "(GMT-09:00) Military Time Zone Victor", "Etc/GMT+9"),
            new TimeZoneInfo("Alaskan Standard Time", "(GMT-09:00) Alaska", "America/Anchorage"),
            new TimeZoneInfo("Military Time Zone Uniform", "(GMT-08:00) Military Time Zone Uniform", "Etc/GMT+8"),
            new TimeZoneInfo("Pacific Standard Time", "(GMT-08:00) Pacific Time (US & Canada)", "America/Los_Angeles"),
            new TimeZoneInfo("Pacific Standard Time (Mexico)", "(GMT-08:00) Baja California", "America/Tijuana"),
            new TimeZoneInfo("Military Time Zone Tango", "(GMT-07:00) Military Time Zone Tango", "Etc/GMT+7"),
            new TimeZoneInfo("Mexico Standard Time 2", "(GMT-07:00) Chihuahua, La Paz, Mazatlan - Old", "America/Chihuahua"),
            new TimeZoneInfo("Mountain Standard Time", "(GMT-07:00) Mountain Time (US & Canada)", "America/Denver"),
            new TimeZoneInfo("Mountain Standard Time (Mexico)", "(GMT-07:00) Chihuahua, La Paz, Mazatlan - New", "America/Mazatlan"),
            new TimeZoneInfo("US Mountain Standard Time", "(GMT-07:00) Arizona", "America/Phoenix"),
            new TimeZoneInfo("Military Time Zone Sierra", "(GMT-06:00) Military Time Zone Sierra", "Etc/GMT+6"),
            new TimeZoneInfo("Canada Central Standard Time", "(GMT-06:00) Saskatchewan", "America/Regina"),
            new TimeZoneInfo("Central America Standard Time", "(GMT-06:00) Central America", "America/Chicago"),
            new TimeZoneInfo("Central Standard Time", "(GMT-06:00) Central Time (US & Canada)", "America/Chicago"),
            new TimeZoneInfo("Central Standard Time (Mexico)", "(GMT-06:00) Guadalajara, Mexico City, Monterrey - New", "America/Mexico_City"),
            new TimeZoneInfo("Mexico Standard Time", "(GMT-06:00) Guadalajara, Mexico City, Monterrey - Old", "America/Mexico_City"),
            new TimeZoneInfo("Military Time Zone Romeo", "(GMT-05:00) Military Time Zone Romeo", "Etc/GMT+5"),
            new TimeZoneInfo("Eastern Standard Time", "(GMT-05:00) Eastern Time (US & Canada)", "America/New_York"),
            new TimeZoneInfo("SA Pacific Standard Time", "(GMT-05:00) Bogota, Lima, Quito", "America/Bogota"),
            new TimeZoneInfo("US Eastern Standard Time", "(GMT-05:00) Indiana (East)", "America/New_York"),
            new TimeZoneInfo("Venezuela Standard Time", "(GMT-04:30) Caracas", "America/Caracas"),
            new TimeZoneInfo("Military Time Zone Quebec", "(GMT-04:00) Military Time Zone Quebec", "Etc/GMT+4"),
            new TimeZoneInfo("Atlantic Standard Time", "(GMT-04:00) Atlantic Time (Canada)", "America/Halifax"),
            new TimeZoneInfo("Central Brazilian Standard Time", "(GMT-04:00) Cuiaba", "America/Cuiaba"),
            new TimeZoneInfo("Pacific SA Standard Time", "(GMT-04:00) Santiago", "America/Santiago"),
            new TimeZoneInfo("Paraguay Standard Time", "(GMT-04:00) Asuncion", "America/Asuncion"),
            new TimeZoneInfo("SA Western Standard Time", "(GMT-04:00) Georgetown, La Paz, Manaus, San Juan", "America/Manaus"),
            new TimeZoneInfo("Newfoundland Standard Time", "(GMT-03:30) Newfoundland", "America/St_Johns"),
            new TimeZoneInfo("Military Time Zone Papa", "(GMT-03:00) Military Time Zone Papa", "Etc/GMT+3"),
            new TimeZoneInfo("Argentina Standard Time", "(GMT-03:00) Buenos Aires", "America/Buenos_Aires"),
            new TimeZoneInfo("E. South America Standard Time", "(GMT-03:00) Brasilia", "America/Araguaina"),
            new TimeZoneInfo("Greenland Standard Time", "(GMT-03:00) Greenland", "America/Godthab"),
            new TimeZoneInfo("Montevideo Standard Time", "(GMT-03:00) Montevideo", "America/Montevideo"),
            new TimeZoneInfo("SA Eastern Standard Time", "(GMT-03:00) Cayenne, Fortaleza", "America/Buenos_Aires"),
            new TimeZoneInfo("Military Time Zone Oscar", "(GMT-02:00) Military Time Zone Oscar", "Etc/GMT+2"),
            new TimeZoneInfo("Mid-Atlantic Standard Time", "(GMT-02:00) Mid-Atlantic", "Atlantic/South_Georgia"),
            new TimeZoneInfo("UTC-02", "(GMT-02:00) Coordinated Universal Time-02", "Etc/GMT+2"),
            new TimeZoneInfo("Military Time Zone November", "(GMT-01:00) Military Time Zone November", "Etc/GMT+1"),
            new TimeZoneInfo("Azores Standard Time", "(GMT-01:00) Azores", "Atlantic/Azores"),
            new TimeZoneInfo("Cape Verde Standard Time", "(GMT-01:00) Cape Verde Is.", "Atlantic/Cape_Verde"),
            new TimeZoneInfo("Military Time Zone Zulu", "(GMT+00:00) Military Time Zone Zulu", "Etc/GMT+0"),
            new TimeZoneInfo("GMT Standard Time", "(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London", "Europe/London"),
            new TimeZoneInfo("Greenwich Standard Time", "(GMT) Monrovia, Reykjavik", "Africa/Casablanca"),
            new TimeZoneInfo("Morocco Standard Time", "(GMT) Casablanca", "Africa/Casablanca"),
            new TimeZoneInfo("UTC", "(GMT) Coordinated Universal Time", "Etc/UTC"),
            new TimeZoneInfo("Military Time Zone Alpha", "(GMT+01:00) Military Time Zone Alpha", "Etc/GMT-1"),
            new TimeZoneInfo("Central Europe Standard Time", "(GMT+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Belgrade"),
            new TimeZoneInfo("Central European Standard Time", "(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Sarajevo"),
            new TimeZoneInfo("Romance Standard Time", "(GMT+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Brussels"),
            new TimeZoneInfo("W. Central Africa Standard Time", "(GMT+01:00) West Central Africa", "Africa/Lagos"),
            new TimeZoneInfo("W. Europe Standard Time", "(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Berlin"),
            new TimeZoneInfo("Military Time Zone Bravo", "(GMT+02:00) Military Time Zone Bravo", "Etc/GMT-2"),
            new TimeZoneInfo("E. Europe Standard Time", "(GMT+02:00) Minsk", "Europe/Minsk"),
            new TimeZoneInfo("Egypt Standard Time", "(GMT+02:00) Cairo", "Africa/Cairo"),
            new TimeZoneInfo("FLE Standard Time", "(GMT+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki"),
            new TimeZoneInfo("GTB Standard Time", "(GMT+02:00) Athens, Bucharest, Istanbul", "Europe/Istanbul"),
            new TimeZoneInfo("Israel Standard Time", "(GMT+02:00) Jerusalem", "Asia/Jerusalem"),
            new TimeZoneInfo("Jordan Standard Time", "(GMT+02:00) Amman", "Asia/Amman"),
            new TimeZoneInfo("Middle East Standard Time", "(GMT+02:00) Beirut", "Asia/Beirut"),
            new TimeZoneInfo("Namibia Standard Time", "(GMT+02:00) Windhoek", "Africa/Windhoek"),
            new TimeZoneInfo("South Africa Standard Time", "(GMT+02:00) Harare, Pretoria", "Africa/Harare"),
            new TimeZoneInfo("Military Time Zone Charlie", "(GMT+03:00) Military Time Zone Charlie", "Etc/GMT-3"),
            new TimeZoneInfo("Arab Standard Time", "(GMT+03:00) Kuwait, Riyadh", "Asia/Kuwait"),
            new TimeZoneInfo("Arabic Standard Time", "(GMT+03:00) Baghdad", "Asia/Baghdad"),
            new TimeZoneInfo("Kaliningrad Standard Time", "(GMT+03:00) Kaliningrad, Minsk", "Europe/Kaliningrad"),
            new TimeZoneInfo("E. Africa Standard Time", "(GMT+03:00) Nairobi", "Africa/Nairobi"),
            new TimeZoneInfo("Russian Standard Time", "(GMT+03:00) Moscow, St. Petersburg, Volgograd", "Europe/Moscow"),
            new TimeZoneInfo("Iran Standard Time", "(GMT+03:30) Tehran", "Asia/Tehran"),
            new TimeZoneInfo("Military Time Zone Delta", "(GMT+04:00) Military Time Zone Delta", "Etc/GMT-4"),
            new TimeZoneInfo("Arabian Standard Time", "(GMT+04:00) Abu Dhabi, Muscat", "Asia/Muscat"),
            new TimeZoneInfo("Armenian Standard Time", "(GMT+04:00) Yerevan", "Asia/Yerevan"),
            new TimeZoneInfo("Azerbaijan Standard Time", "(GMT+04:00) Baku", "Asia/Baku"),
            new TimeZoneInfo("Caucasus Standard Time", "(GMT+04:00) Caucasus Standard Time", "Asia/Baku"),
            new TimeZoneInfo("Georgian Standard Time", "(GMT+04:00) Tbilisi", "Asia/Tbilisi"),
            new TimeZoneInfo("Mauritius Standard Time", "(GMT+04:00) Port Louis", "Indian/Mauritius"),
            new TimeZoneInfo("Afghanistan Standard Time", "(GMT+04:30) Kabul", "Asia/Kabul"),
            new TimeZoneInfo("Military Time Zone Echo", "(GMT+05:00) Military Time Zone Echo", "Etc/GMT-5"),
            new TimeZoneInfo("Ekaterinburg Standard Time", "(GMT+05:00) Ekaterinburg", "Asia/Yekaterinburg"),
            new TimeZoneInfo("Pakistan Standard Time", "(GMT+05:00) Islamabad, Karachi", "Asia/Karachi"),
            new TimeZoneInfo("West Asia Standard Time", "(GMT+05:00) Tashkent", "Asia/Karachi"),
            new TimeZoneInfo("India Standard Time", "(GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi", "Asia/Calcutta"),
            new TimeZoneInfo("Sri Lanka Standard Time", "(GMT+05:30) Sri Jayawardenepura", "Asia/Colombo"),
            new TimeZoneInfo("Nepal Standard Time", "(GMT+05:45) Kathmandu", "Asia/Katmandu"),
            new TimeZoneInfo("Military Time Zone Foxtrot", "(GMT+06:00) Military Time Zone Foxtrot", "Etc/GMT-6"),
            new TimeZoneInfo("Bangladesh Standard Time", "(GMT+06:00) Dhaka", "Asia/Dhaka"),
            new TimeZoneInfo("Central Asia Standard Time", "(GMT+06:00) Astana", "Asia/Dhaka"),
            new TimeZoneInfo("N. Central Asia Standard Time", "(GMT+06:00) Novosibirsk", "Asia/Novosibirsk"),
            new TimeZoneInfo("Myanmar Standard Time", "(GMT+06:30) Yangon (Rangoon)", "Asia/Rangoon"),
            new TimeZoneInfo("Military Time Zone Golf", "(GMT+07:00) Military Time Zone Golf", "Etc/GMT-7"),
            new TimeZoneInfo("North Asia Standard Time", "(GMT+07:00) Krasnoyarsk", "Asia/Krasnoyarsk"),
            new TimeZoneInfo("SE Asia Standard Time", "(GMT+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok"),
            new TimeZoneInfo("Military Time Zone Hotel", "(GMT+08:00) Military Time Zone Hotel", "Etc/GMT-8"),
            new TimeZoneInfo("China Standard Time", "(GMT+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Hong_Kong"),
            new TimeZoneInfo("North Asia East Standard Time", "(GMT+08:00) Irkutsk", "Asia/Irkutsk"),
            new TimeZoneInfo("Singapore Standard Time", "(GMT+08:00) Kuala Lumpur, Singapore", "Asia/Kuala_Lumpur"),
            new TimeZoneInfo("Taipei Standard Time", "(GMT+08:00) Taipei", "Asia/Taipei"),
            new TimeZoneInfo("Ulaanbaatar Standard Time", "(GMT+08:00) Ulaanbaatar", "Asia/Ulaanbaatar"),
            new TimeZoneInfo("W. Australia Standard Time", "(GMT+08:00) Perth", "Australia/Perth"),
            new TimeZoneInfo("Military Time Zone India", "(GMT+09:00) Military Time Zone India", "Etc/GMT-9"),
            new TimeZoneInfo("Korea Standard Time", "(GMT+09:00) Seoul", "Asia/Seoul"),
            new TimeZoneInfo("Tokyo Standard Time", "(GMT+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo"),
            new TimeZoneInfo("Yakutsk Standard Time", "(GMT+09:00) Yakutsk", "Asia/Yakutsk"),
            new TimeZoneInfo("AUS Central Standard Time", "(GMT+09:30) Darwin", "Australia/Darwin"),
            new TimeZoneInfo("Cen. Australia Standard Time", "(GMT+09:30) Adelaide", "Australia/Adelaide"),
            new TimeZoneInfo("Military Time Zone Kilo", "(GMT+10:00) Military Time Zone Kilo", "Etc/GMT-10"),
            new TimeZoneInfo("AUS Eastern Standard Time", "(GMT+10:00) Canberra, Melbourne, Sydney", "Australia/Canberra"),
            new TimeZoneInfo("E. Australia Standard Time", "(GMT+10:00) Brisbane", "Australia/Brisbane"),
            new TimeZoneInfo("Tasmania Standard Time", "(GMT+10:00) Hobart", "Australia/Hobart"),
            new TimeZoneInfo("Vladivostok Standard Time", "(GMT+10:00) Vladivostok", "Asia/Vladivostok"),
            new TimeZoneInfo("West Pacific Standard Time", "(GMT+10:00) Guam, Port Moresby", "Pacific/Guam"),
            new TimeZoneInfo("Military Time Zone Lima", "(GMT+11:00) Military Time Zone Lima", "Etc/GMT-11"),
            new TimeZoneInfo("Central Pacific Standard Time", "(GMT+11:00) Magadan, Solomon Is., New Caledonia", "Pacific/Noumea"),
            new TimeZoneInfo("Military Time Zone Mike", "(GMT+12:00) Military Time Zone Mike", "Etc/GMT-12"),
            new TimeZoneInfo("Fiji Standard Time", "(GMT+12:00) Fiji", "Pacific/Fiji"),
            new TimeZoneInfo("Kamchatka Standard Time", "(GMT+12:00) Petropavlovsk-Kamchatsky", "Asia/Kamchatka"),
            new TimeZoneInfo("New Zealand Standard Time", "(GMT+12:00) Auckland, Wellington", "Pacific/Auckland"),
            new TimeZoneInfo("UTC+12", "(GMT+12:00) Coordinated Universal Time+12", "Etc/GMT-12"),
            new TimeZoneInfo("Tonga Standard Time", "(GMT+13:00) Nuku'alofa", "Pacific/Tongatapu")
    };

    /**
     * Collectors.toMap throws IllegalStateException when two elements produce equal keys. Here
     * that happens during static initialization, so the class fails with
     * ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError. Any entry
     * added to the array must therefore return a getId value that no other entry returns.
     * Function.identity makes each map value the very object held in the array, not a copy.
     * getByID hands out those same references. toMap promises no particular map type and the map
     * is not wrapped to block changes, but getByID only ever reads it.
     */
    private static Map<String, TimeZoneInfo> tzLookup =
            Stream.of(timeZoneInfos).collect(Collectors.toMap(TimeZoneInfo::getId, Function.identity()));

    /**
     * Returns the one entry whose getId value equals id under String equality. Letter case,
     * spacing and punctuation must all match: an id that differs from a stored one only by an
     * uppercase letter finds nothing. Only entry ids are searched, so a display label or zone id
     * passed in matches only if it is also some entry's id. When nothing matches, the result is
     * null rather than an exception or a default entry, so callers must check for null before use.
     */
    public static TimeZoneInfo getByID(String id) {
        // A miss goes straight to the caller with no fallback search of labels, names or the
        // array, so the result depends only on the map built at class load.
        return tzLookup.get(id);
    }

}
