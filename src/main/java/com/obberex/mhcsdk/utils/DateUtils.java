package com.obberex.mhcsdk.utils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions for date formatting and parsing in the SDK.
 * <p>
 * Design goals:
 * <ul>
 *   <li>Keep strict separation between date-only and date-time representations.</li>
 *   <li>Parse locale formatted text into canonical ISO formats.</li>
 *   <li>Format canonical ISO values into locale formatted text for UI display.</li>
 * </ul>
 * <p>
 * Notes:
 * <ul>
 *   <li>Date-only values are stored and transported as ISO {@code yyyy-MM-dd}.</li>
 *   <li>Callers of {@code isoDateToLocalized()} should pass ISO {@code yyyy-MM-dd} only.</li>
 * </ul>
 */
public final class DateUtils {

    private static final String TAG = "DateUtils";

    /**
     * Date-only values are read and written in UTC so midnight never shifts to a neighbouring day
     * under the device offset.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateUtils() { }

    // -------------------------------------------------------------------------
    // A) DATE-ONLY CONVERSIONS (user input and display)
    // -------------------------------------------------------------------------

    /**
     * Convert an ISO date string {@code yyyy-MM-dd} to a localized date-only string for display.
     *
     * @param isoDate ISO date in {@code yyyy-MM-dd} form.
     * @param locale  target locale used for formatting.
     * @return localized date string or empty string if input is null, empty, or unparseable.
     */
    public static String isoDateToLocalized(String isoDate, Locale locale) {
        if (isoDate == null || isoDate.isEmpty()) return "";
        try {
            // Returns null instead of throwing when nothing parses; format(null) then throws and
            // the catch turns that into an empty string.
            Date d = parseIsoDateUtc(isoDate);
            // Always treat date-only as UTC and format without time.
            java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);
            // Must match the UTC zone used by parseIsoDateUtc, otherwise a device west of UTC
            // would show the previous day.
            df.setTimeZone(UTC);
            return df.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Convert a localized date string (as displayed to the user) to ISO date {@code yyyy-MM-dd}.
     * <p>
     * Parsing is non-lenient. The leading date must parse using the requested locale and style.
     * If the input cannot be parsed, this method returns an empty string.
     *
     * @param localizedDate localized date text such as {@code 1/2/2026} or {@code Feb 1, 2026}.
     * @param locale        locale used to understand the user's formatting.
     * @return ISO date {@code yyyy-MM-dd}, or empty string if unparseable.
     */
    public static String localizedDateToIso(String localizedDate, Locale locale) {
        if (localizedDate == null || localizedDate.isEmpty()) return "";

        try {
            // Normalizing first lets locale formats that place NBSP or dotted a.m./p.m. markers
            // match the strict parsers below.
            String normalized = normalize(localizedDate);

            Date d = parseLocalizedDateUtc(normalized, locale);
            // Locale.ROOT keeps the output digits and field order fixed at yyyy-MM-dd whatever the
            // display locale is.
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            out.setTimeZone(UTC);
            return out.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    // -------------------------------------------------------------------------
    // B) DATE-TIME CONVERSIONS (persisted and UI display)
    // -------------------------------------------------------------------------

    /**
     * Convert an ISO date-time string {@code yyyy-MM-dd'T'HH:mm:ss} to a localized date-time string.
     * <p>
     * This method interprets the ISO date-time as device local time.
     *
     * @param isoDateTime ISO date-time in {@code yyyy-MM-dd'T'HH:mm:ss} form.
     * @param locale      target locale used for formatting.
     * @return localized date-time string or empty string if input is null, empty, or unparseable.
     */
    public static String isoDateTimeToLocalized(String isoDateTime, Locale locale) {
        if (isoDateTime == null || isoDateTime.isEmpty()) return "";
        try {
            // Date-time values carry no zone, so they are read and written in the device default
            // zone and round-trip as wall-clock time.
            Date d = parseIsoLocalDateTime(isoDateTime);
            // Use device local time for UI rendering of date-time.
            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
                    java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, locale
            );
            df.setTimeZone(TimeZone.getDefault());
            return df.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parse a localized date-time string and return an ISO date-time string in device local time.
     * <p>
     * This method attempts to parse:
     * <ol>
     *   <li>A single string that includes both date and time in the target locale.</li>
     *   <li>A date portion in the target locale followed by a time portion (common concatenations).</li>
     * </ol>
     *
     * If the input is missing any required part, this method returns an empty string.
     *
     * @param localizedDateTime localized date-time text such as {@code 1/2/2026 3:45 PM}.
     * @param locale            locale used to understand the user's formatting.
     * @return ISO date-time {@code yyyy-MM-dd'T'HH:mm:ss}, or empty string if unparseable.
     */
    public static String localizedDateTimeToIso(String localizedDateTime, Locale locale) {
        if (localizedDateTime == null || localizedDateTime.isEmpty()) return "";

        try {
            String normalized = normalize(localizedDateTime);

            Date d = null;

            // Fast path: parse date and time as one string within the same locale style.
            d = tryParseDateTime(normalized, locale, java.text.DateFormat.MEDIUM);
            if (d == null) d = tryParseDateTime(normalized, locale, java.text.DateFormat.SHORT);

            // Fallback: extract a prefix date and suffix time (common in many widgets and form controls).
            if (d == null) {
                // Throws IllegalArgumentException when no date or time is found; the outer catch
                // then returns an empty string.
                ParsedDateAndTime parts = parseDateThenTime(normalized, locale);
                // Interpret local wall-clock components in device time.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
                // clear() resets milliseconds and other fields left over from the current time, so
                // the result has whole seconds only.
                cal.clear();
                // month0 is zero-based as Calendar expects, taken directly from Calendar.MONTH.
                cal.set(parts.year, parts.month0, parts.day, parts.hour, parts.minute, parts.second);
                d = cal.getTime();
            }

            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            out.setTimeZone(TimeZone.getDefault());
            return out.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    // -------------------------------------------------------------------------
    // C) TIME-ONLY LABEL
    // -------------------------------------------------------------------------

    /**
     * Convert an ISO date-time to a localized time-only string suitable for display.
     * <p>
     * Uses device local time, consistent with {@link #isoDateTimeToLocalized(String, Locale)}.
     *
     * @param isoDateTime ISO date-time in {@code yyyy-MM-dd'T'HH:mm:ss} form.
     * @param locale      target locale used for formatting.
     * @return localized time string (short style) or empty string if unparseable.
     *
     * Example:
     * "7:30 AM" (for en-US, short style)
     */
    public static String isoDateTimeToLocalizedTimeShort(String isoDateTime, Locale locale) {
        if (isoDateTime == null || isoDateTime.isEmpty()) return "";

        try {
            Date d = parseIsoLocalDateTime(isoDateTime);
            java.text.DateFormat df = java.text.DateFormat.getTimeInstance(
                    java.text.DateFormat.SHORT, locale
            );
            df.setTimeZone(TimeZone.getDefault());
            return df.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Convert an ISO date-time to a localized time-only string suitable for display.
     * <p>
     * Uses device local time, consistent with {@link #isoDateTimeToLocalized(String, Locale)}.
     *
     * @param isoDateTime ISO date-time in {@code yyyy-MM-dd'T'HH:mm:ss} form.
     * @param locale      target locale used for formatting.
     * @return localized time string (medium style) or empty string if unparseable.
     *
     * Example:
     * "7:30:00 AM" (for en-US, medium style)
     */
    public static String isoDateTimeToLocalizedTimeMedium(String isoDateTime, Locale locale) {
        if (isoDateTime == null || isoDateTime.isEmpty()) return "";

        try {
            Date d = parseIsoLocalDateTime(isoDateTime);
            java.text.DateFormat df = java.text.DateFormat.getTimeInstance(
                    java.text.DateFormat.MEDIUM, locale
            );
            df.setTimeZone(TimeZone.getDefault());
            return df.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Extract the ISO date portion from an ISO date-time.
     * <p>
     * This method is string-based and does not re-parse or convert time zones.
     * If the input already appears to be date-only ISO, it is returned unchanged.
     *
     * @param isoDateTime ISO date-time in {@code yyyy-MM-dd'T'HH:mm:ss} form.
     * @return ISO date {@code yyyy-MM-dd} or the original string if it is not a full ISO date-time.
     */
    public static String isoDateFromIsoDateTime(String isoDateTime) {
        if (isoDateTime == null || isoDateTime.isEmpty()) return "";
        String t = isoDateTime.trim();
        // Checks only separator positions and length, not digits; "2026-02-01T07:30:00" yields
        // "2026-02-01", and a lower-case 't' is also accepted.
        if (t.length() >= 19 && t.charAt(4) == '-' && t.charAt(7) == '-' && Character.toUpperCase(t.charAt(10)) == 'T') {
            return t.substring(0, 10);
        }
        // Shorter or differently shaped input is returned trimmed rather than rejected.
        return t;
    }

    // -------------------------------------------------------------------------
    // Parsing helpers (strict)
    // -------------------------------------------------------------------------

    private static Date parseIsoDateUtc(String isoDate) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        iso.setLenient(false);
        iso.setTimeZone(UTC);
        // Non-lenient, so "2026-02-30" gives null instead of rolling into March; text after the
        // date is ignored because only a prefix must match.
        return iso.parse(isoDate, new ParsePosition(0));
    }

    private static Date parseIsoLocalDateTime(String isoDateTime) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        iso.setLenient(false);
        iso.setTimeZone(TimeZone.getDefault());
        // Parsed in the default zone; during a spring-forward gap a non-lenient parse of a skipped
        // wall time can fail.
        return iso.parse(isoDateTime, new ParsePosition(0));
    }

    /**
     * Parse a localized date-only string into a UTC-midnight Date.
     * <p>
     * Throws IllegalArgumentException if it cannot be parsed as a date.
     */
    private static Date parseLocalizedDateUtc(String localizedDate, Locale locale) {
        // Prefer MEDIUM style first (common), then fall back to SHORT style
        Date d = tryParseDatePrefixUtc(localizedDate, locale, java.text.DateFormat.MEDIUM);
        if (d == null) d = tryParseDatePrefixUtc(localizedDate, locale, java.text.DateFormat.SHORT);

        if (d == null) {
            throw new IllegalArgumentException("Could not parse localized date: " + localizedDate);
        }
        return d;
    }

    private static Date tryParseDatePrefixUtc(String text, Locale locale, int dateStyle) {
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(dateStyle, locale);
        df.setLenient(false);
        df.setTimeZone(UTC);
        ParsePosition pos = new ParsePosition(0);
        Date parsed = df.parse(text, pos);
        // Index 0 means nothing was consumed, which also counts as failure even if a Date came
        // back.
        if (parsed == null || pos.getIndex() <= 0) return null;
        return parsed;
    }

    private static Date tryParseDateTime(String text, Locale locale, int dateStyle) {
        // Non-lenient, like the date-only and time parsers.
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(dateStyle, dateStyle, locale);
        df.setLenient(false);
        df.setTimeZone(TimeZone.getDefault());
        ParsePosition pos = new ParsePosition(0);
        Date parsed = df.parse(text, pos);
        if (parsed == null || pos.getIndex() <= 0) return null;
        return parsed;
    }

    /**
     * Attempt to parse "date" from a prefix of {@code text} and then parse "time" from the trailing remainder.
     * <p>
     * The result is represented as in device local time components.
     */
    private static ParsedDateAndTime parseDateThenTime(String text, Locale locale) {
        // First try to find a date-only parse by attempting MEDIUM, then SHORT
        Date date;
        int matchedLen;
        Calendar base;

        DateOnlyAttempt attempt = null;
        int[] styles = new int[]{java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT};
        for (int style : styles) {
            java.text.DateFormat df = java.text.DateFormat.getDateInstance(style, locale);
            df.setLenient(false);
            // Parsed in the default zone so the year, month and day read back through base match
            // the text as typed.
            df.setTimeZone(TimeZone.getDefault());

            ParsePosition pos = new ParsePosition(0);
            Date parsed = df.parse(text, pos);
            if (parsed != null && pos.getIndex() > 0) {
                attempt = new DateOnlyAttempt(parsed, pos.getIndex());
                break;
            }
        }

        if (attempt == null) {
            throw new IllegalArgumentException("Could not parse date in: " + text);
        }

        date = attempt.date;
        matchedLen = attempt.matchedLen;

        base = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
        base.setTime(date);

        // Extract remaining time substring and normalize for parsing
        String remainder = text.substring(matchedLen).trim();

        // Skip separators between the date and the time (for example commas or words like "at").
        while (!remainder.isEmpty() && !Character.isDigit(remainder.charAt(0))) {
            remainder = remainder.substring(1).trim();
        }

        // Trailing punctuation is removed before unit rewriting so "15 h 30." still matches the
        // unit pattern.
        String cleanedRemainder = canonicalizeUnitLabeledTime(stripTrailingPunctuation(remainder));

        // Try parsing time in both 12-hour and 24-hour forms, with and without seconds.
        Date timeOnly = null;

        // 12h h:mm:ss a
        timeOnly = tryParseTime(cleanedRemainder, "h:mm:ss a");
        // 12h h:mm a
        if (timeOnly == null) timeOnly = tryParseTime(cleanedRemainder, "h:mm a");
        // 24h H:mm:ss
        if (timeOnly == null) timeOnly = tryParseTime(cleanedRemainder, "H:mm:ss");
        // 24h H:mm
        if (timeOnly == null) timeOnly = tryParseTime(cleanedRemainder, "H:mm");
        if (timeOnly == null) {
            throw new IllegalArgumentException("Could not parse time in: " + cleanedRemainder);
        }

        Calendar timeCal = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
        timeCal.setTime(timeOnly);

        return new ParsedDateAndTime(
                base.get(Calendar.YEAR),
                base.get(Calendar.MONTH),
                base.get(Calendar.DAY_OF_MONTH),
                timeCal.get(Calendar.HOUR_OF_DAY),
                timeCal.get(Calendar.MINUTE),
                timeCal.get(Calendar.SECOND)
        );
    }

    private static Date tryParseTime(String text, String pattern) {
        // English locale so that only the AM and PM markers produced by normalize are recognised.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setLenient(false);
        sdf.setTimeZone(TimeZone.getDefault());
        ParsePosition pos = new ParsePosition(0);
        Date parsed = sdf.parse(text, pos);
        if (parsed == null || pos.getIndex() <= 0) return null;
        return parsed;
    }

    private static ParsedDateAndTime parseDateThenTime_bak(String text, Locale locale) {
        int[] styles = new int[]{java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT};
        int matchedLen = 0;
        Calendar base = null;
        for (int style : styles) {
            java.text.DateFormat df = java.text.DateFormat.getDateInstance(style, locale);
            df.setLenient(false);
            df.setTimeZone(TimeZone.getDefault());

            ParsePosition pos = new ParsePosition(0);
            Date parsed = df.parse(text, pos);
            if (parsed != null && pos.getIndex() > 0) {
                matchedLen = pos.getIndex();
                base = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
                base.setTime(parsed);
                break;
            }
        }

        if (base == null) {
            throw new IllegalArgumentException("Could not parse date in: " + text);
        }

        String remainder = text.substring(matchedLen).trim();
        while (!remainder.isEmpty() && !Character.isDigit(remainder.charAt(0))) {
            remainder = remainder.substring(1).trim();
        }
        String cleanedRemainder = stripTrailingPunctuation(remainder);

        int hour = 0;
        int minute = 0;
        int second = 0;
        boolean parsedTime = false;

        SimpleDateFormat sdf24 = new SimpleDateFormat("H:mm[:ss]", Locale.ROOT);
        sdf24.setLenient(false);
        sdf24.setTimeZone(TimeZone.getDefault());
        Date time24 = sdf24.parse(cleanedRemainder, new ParsePosition(0));
        if (time24 != null) {
            Calendar timeCal = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
            timeCal.setTime(time24);
            hour = timeCal.get(Calendar.HOUR_OF_DAY);
            minute = timeCal.get(Calendar.MINUTE);
            second = timeCal.get(Calendar.SECOND);
            parsedTime = true;
        }

        if (!parsedTime) {
            SimpleDateFormat sdf12 = new SimpleDateFormat("h:mm[:ss] a", Locale.ROOT);
            sdf12.setLenient(false);
            sdf12.setTimeZone(TimeZone.getDefault());
            Date time12 = sdf12.parse(cleanedRemainder, new ParsePosition(0));
            if (time12 != null) {
                Calendar timeCal = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
                timeCal.setTime(time12);
                hour = timeCal.get(Calendar.HOUR_OF_DAY);
                minute = timeCal.get(Calendar.MINUTE);
                second = timeCal.get(Calendar.SECOND);
                parsedTime = true;
            }
        }

        if (!parsedTime) {
            throw new IllegalArgumentException("Could not parse time in: " + cleanedRemainder);
        }

        return new ParsedDateAndTime(
                base.get(Calendar.YEAR),
                base.get(Calendar.MONTH),
                base.get(Calendar.DAY_OF_MONTH),
                hour,
                minute,
                second
        );
    }

    /**
     * Holds the parsed date together with how many characters the date consumed, so the time can
     * be read from the rest.
     */
    private static final class DateOnlyAttempt {
        final Date date;
        final int matchedLen;

        DateOnlyAttempt(Date date, int matchedLen) {
            this.date = date;
            this.matchedLen = matchedLen;
        }
    }

    /**
     * Wall-clock fields with a zero-based month, ready for Calendar.set in device time.
     */
    private static final class ParsedDateAndTime {
        final int year;
        final int month0;
        final int day;
        final int hour;
        final int minute;
        final int second;

        ParsedDateAndTime(int year, int month0, int day, int hour, int minute, int second) {
            this.year = year;
            this.month0 = month0;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }
    }

    // -------------------------------------------------------------------------
    // Normalization helpers
    // -------------------------------------------------------------------------

    /**
     * Normalize a localized date-time or date text to make parsing tolerant of common formatting variants.
     * <p>
     * The goal is not to "guess" values. The goal is to normalize forms like:
     * <ul>
     *   <li>NBSP and narrow NBSP used by some locales before AM/PM.</li>
     *   <li>Dotted AM/PM markers such as {@code a.m.} or {@code p.m.}.</li>
     *   <li>AM/PM markers written directly after a digit.</li>
     * </ul>
     */
    private static String normalize(String value) {
        if (value == null) return null;
        String s = value;

        // Replace non-breaking spaces with regular spaces.
        s = s.replace('\u00A0', ' ').replace('\u202F', ' ');

        // Normalize common dotted AM/PM variants to the canonical uppercase form.
        s = s.replaceAll("(?iu)\\b(a\\s*\\.?\\s*m\\s*\\.?)\\b", "AM");
        s = s.replaceAll("(?iu)\\b(p\\s*\\.?\\s*m\\s*\\.?)\\b", "PM");

        // Some inputs may omit a space between time and AM/PM.
        // Example: "11:42PM" becomes "11:42 PM"
        s = s.replaceAll("(?i)(\\d)(AM|PM)\\b", "$1 $2");

        // Collapse repeated whitespace.
        s = s.trim().replaceAll("\\s{2,}", " ");
        return s;
    }

    /**
     * Strip trailing punctuation (and any whitespace immediately before it).
     * <p>
     * This handles inputs such as:
     * <ul>
     *   <li>{@code 11:42 PM.}</li>
     *   <li>{@code 11:42:59 PM.}</li>
     * </ul>
     */
    private static String stripTrailingPunctuation(String value) {
        // Only strips trailing punctuation and whitespace. Does not modify internal content.
        return value.replaceAll("[\\u00A0\\u202F\\s]*[\\.,;:!?]+$", "");
    }

    /**
     * Rewrite unit-labeled times (for example {@code 15 h 30 min}) into {@code H:mm[:ss] [AM|PM]} form.
     * Inputs that do not match are returned unchanged.
     */
    private static String canonicalizeUnitLabeledTime(String s) {
        if (s == null) return null;

        String t = s.replaceAll("\\s+", " ").trim();

        String meridiem = null;
        // The AM/PM marker is removed before unit matching and appended again afterwards.
        Matcher mm = Pattern.compile("(?i)\\b(AM|PM)\\b\\.?$").matcher(t);
        if (mm.find()) {
            meridiem = mm.group(1).toUpperCase(Locale.ROOT);
            t = t.substring(0, mm.start()).trim();
        }

        // Accept unit-labeled times like:
        // 3 h 30 min 59 s
        // 15 h 30 min
        // 3 heures
        // Optional minutes and seconds are preserved only if present.
        Matcher u = Pattern.compile(
                "(?iu)^\\s*(\\d{1,2})\\s*h(?:eures?)?\\.?\\s*(\\d{1,2})?(?:\\s*(?:min(?:ute)?s?)\\.?\\s*)?(\\d{1,2})?(?:\\s*(?:s|sec(?:onde)?s?)\\.?\\s*)?$"
        ).matcher(t);

        if (u.find()) {
            int hh = Integer.parseInt(u.group(1));
            String mmMin = u.group(2);
            String ss = u.group(3);

            StringBuilder out = new StringBuilder();
            if (mmMin == null) {
                out.append(hh).append(":00");
            } else {
                int minute = Integer.parseInt(mmMin);
                // Minutes are zero-padded so "15 h 5" becomes "15:05", as the mm pattern expects.
                out.append(hh).append(":").append(String.format(Locale.ROOT, "%02d", minute));
            }
            if (ss != null) {
                int second = Integer.parseInt(ss);
                out.append(":").append(String.format(Locale.ROOT, "%02d", second));
            }
            if (meridiem != null) {
                out.append(" ").append(meridiem);
            }

            return out.toString();
        }

        // Returns the original argument, not the whitespace-collapsed t, when nothing matches.
        return s;
    }


}
