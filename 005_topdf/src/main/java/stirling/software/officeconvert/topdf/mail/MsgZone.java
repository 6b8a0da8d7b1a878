package stirling.software.officeconvert.topdf.mail;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;

/**
 * The time zone of an Outlook calendar item: a bias from UTC in minutes plus optional standard and
 * daylight rules, decoded from a time zone definition (with the rule in force for a given year) or
 * from the older time zone structure. Local time = UTC - (bias + standard or daylight bias).
 */
final class MsgZone {

    private final int bias;
    private final int standardBias;
    private final int daylightBias;
    /** SYSTEMTIME fields: year, month, day of week, day, hour, minute. */
    private final int[] standardDate;
    private final int[] daylightDate;

    private MsgZone(int bias, int standardBias, int daylightBias, int[] standardDate, int[] daylightDate) {
        this.bias = bias;
        this.standardBias = standardBias;
        this.daylightBias = daylightBias;
        this.standardDate = standardDate;
        this.daylightDate = daylightDate;
    }

    /**
     * A time zone definition blob (version, header size, key name, rules). The rule taken is the
     * last one whose year is at most {@code year}, else the first. Null when malformed.
     */
    static MsgZone definition(byte[] data, int year) {
        if (data == null || data.length < 6) {
            return null;
        }
        int header = u16(data, 2);
        int p = 4 + header;
        if (header < 6 || p > data.length) {
            return null;
        }
        int rules = u16(data, p - 2);
        MsgZone chosen = null;
        int chosenYear = Integer.MIN_VALUE;
        MsgZone first = null;
        for (int r = 0; r < rules && p + 66 <= data.length; r++, p += 66) {
            int ruleYear = u16(data, p + 6);
            MsgZone zone = new MsgZone(
                    s32(data, p + 22), s32(data, p + 26), s32(data, p + 30),
                    systemTime(data, p + 34), systemTime(data, p + 50));
            if (first == null) first = zone;
            if (ruleYear <= year && ruleYear >= chosenYear) {
                chosen = zone;
                chosenYear = ruleYear;
            }
        }
        return chosen != null ? chosen : first;
    }

    /** The 48-byte time zone structure: biases, then the standard and daylight dates. */
    static MsgZone struct(byte[] data) {
        if (data == null || data.length < 48) {
            return null;
        }
        return new MsgZone(s32(data, 0), s32(data, 4), s32(data, 8),
                systemTime(data, 14), systemTime(data, 32));
    }

    /** The UTC offset in force at {@code instant}. */
    ZoneOffset offset(Instant instant) {
        ZoneOffset standard = minutes(-(bias + standardBias));
        if (standardDate[1] == 0 || daylightDate[1] == 0) {
            return standard;
        }
        ZoneOffset daylight = minutes(-(bias + daylightBias));
        int year = instant.atOffset(standard).getYear();
        LocalDateTime toDaylight = transition(daylightDate, year);
        LocalDateTime toStandard = transition(standardDate, year);
        if (toDaylight == null || toStandard == null) {
            return standard;
        }
        Instant dstStart = toDaylight.toInstant(standard);
        Instant dstEnd = toStandard.toInstant(daylight);
        boolean inDaylight = dstStart.isBefore(dstEnd)
                ? !instant.isBefore(dstStart) && instant.isBefore(dstEnd)
                : !instant.isBefore(dstStart) || instant.isBefore(dstEnd);
        return inDaylight ? daylight : standard;
    }

    private static ZoneOffset minutes(int minutes) {
        int clamped = Math.max(-18 * 60, Math.min(18 * 60, minutes));
        return ZoneOffset.ofTotalSeconds(clamped * 60);
    }

    /**
     * The local time of a change in {@code year}. A zero year means a yearly rule: the n-th (5 =
     * last) given weekday of the month; otherwise the date is absolute.
     */
    private static LocalDateTime transition(int[] t, int year) {
        int month = t[1];
        if (month < 1 || month > 12) {
            return null;
        }
        int hour = Math.min(Math.max(t[4], 0), 23);
        int minute = Math.min(Math.max(t[5], 0), 59);
        LocalDate date;
        if (t[0] == 0) {
            DayOfWeek weekday = DayOfWeek.of(t[2] == 0 ? 7 : Math.min(Math.max(t[2], 1), 6));
            LocalDate firstDay = LocalDate.of(year, month, 1);
            LocalDate last = firstDay.with(TemporalAdjusters.lastInMonth(weekday));
            int nth = Math.max(t[3], 1);
            date = firstDay.with(TemporalAdjusters.dayOfWeekInMonth(nth, weekday));
            if (nth >= 5 || date.getMonthValue() != month) {
                date = last;
            }
        } else {
            int day = Math.max(1, Math.min(t[3], LocalDate.of(year, month, 1).lengthOfMonth()));
            date = LocalDate.of(year, month, day);
        }
        return date.atTime(hour, minute);
    }

    private static int[] systemTime(byte[] data, int at) {
        int[] t = new int[6];
        for (int i = 0; i < 6; i++) {
            t[i] = u16(data, at + 2 * i);
        }
        return t;
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private static int s32(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16
                | data[at + 3] << 24;
    }
}
