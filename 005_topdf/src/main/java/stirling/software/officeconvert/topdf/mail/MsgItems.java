/*
 * Turns an Outlook item's MAPI properties into labelled text fields on a Mail. First, names parses
 * the item's name table into a map from "GUID:number" keys to local property ids. Then describe
 * picks a handler from the item's class string, and that map must be passed to it. Each handler
 * reads values through Props, which resolves named properties via the map or uses plain ids when
 * the set is null. The handler formats those values and appends them through field, which drops
 * empty ones. Times are shown in the item's own zone when one decodes, otherwise in UTC.
 */
package stirling.software.officeconvert.topdf.mail;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.ByteChunk;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.datatypes.Chunks;
import org.apache.poi.hsmf.datatypes.NameIdChunks;

/**
 * Describes Outlook calendar items, tasks and contacts well enough to read: the start, end,
 * location, status and contact details are taken from the item's properties and added as fields.
 */
final class MsgItems {
  /**
   * Compared against keys built by names, which formats each GUID in uppercase with dashes, so
   * these must keep this exact uppercase form or every lookup in that set misses.
   */
  static final String APPOINTMENT = "00062002-0000-0000-C000-000000000046";
  static final String TASK = "00062003-0000-0000-C000-000000000046";
  static final String ADDRESS = "00062004-0000-0000-C000-000000000046";

  // Upper bound on the number of named properties read from the name table.
  private static final int MAX_NAMES = 65536;

  /**
   * Matches a line break with any whitespace around it; field and Props.string replace each match
   * with ", ", so "Main St\r\n  Springfield" becomes "Main St, Springfield".
   */
  private static final Pattern LINES = Pattern.compile("\\s*\\R\\s*");

  /**
   * Indexed directly by the stored number after a bounds check in appointment: 2 shows "Busy", and
   * any value outside 0..4 adds no field.
   */
  private static final String[] BUSY = {
    "Free", "Tentative", "Busy", "Out of office", "Working elsewhere"
  };

  /**
   * Indexed the same way by task: 2 shows "Completed", and out-of-range values add no field.
   */
  private static final String[] TASK_STATUS = {
    "Not started", "In progress", "Completed", "Waiting on someone else", "Deferred"
  };

  private MsgItems() {}

  /**
   * The named properties map: each named property has a local id in the main property list, and the
   * name table says which (Set GUID, number) it is, so we can turn one into the other.
   * A damaged name table reads as empty, because then every named property lookup just fails, which
   * loses fields but reads fine, and one bad item must never stop the conversion.
   */
  static Map<String, Integer> names(MAPIMessage reader) {
    // Each early exit below returns this map empty, so callers never get null.
    final Map<String, Integer> map = new HashMap<>();
    final NameIdChunks table;
    try {
      table = reader.getNameIdChunks();
    } catch (RuntimeException ex) {
      return map;
    }
    if (table == null) {
      return map;
    }
    byte[] guids = null;
    byte[] entries = null;
    // Only ByteChunk values with data count: chunk id 2 supplies the GUID stream and id 3 the
    // entry stream, and a later chunk with the same id replaces an earlier one.
    for (Chunk chunk : table.getAll()) {
      if (chunk instanceof ByteChunk blob && blob.getValue() != null) {
        if (chunk.getChunkId() == 0x0002) {
          guids = blob.getValue();
        } else if (chunk.getChunkId() == 0x0003) {
          entries = blob.getValue();
        }
      }
    }
    if (guids == null || entries == null) {
      return map;
    }
    // Walk the entry stream eight bytes at a time, bounded by its real size and a cap.
    for (int at = 0; at + 8 <= entries.length && map.size() < MAX_NAMES; at += 8) {
      // Each eight-byte entry is little-endian; the second word packs a flag in bit 0, a GUID
      // index in bits 1 to 15 and a property index in bits 16 to 31. For example, numId 0x00050006
      // gives flag 0, index 3 and prop 5, so it maps to local id 0x8005 with the GUID at offset 0.
      long name = u32(entries, at);
      long numId = u32(entries, at + 4);
      int index = (int) ((numId >> 1) & 0x7FFF);
      int prop = (int) (numId >>> 16);
      // Numeric names only; a GUID index from 3 up points into the GUID stream, and entries
      // whose GUID lies past the end of that stream are skipped.
      if ((numId & 0x1) == 0 && index >= 3 && (index - 2) * 16 <= guids.length) {
        // putIfAbsent keeps the first entry for a repeated key, so a later duplicate cannot
        // redirect a lookup.
        map.putIfAbsent(guid(guids, (index - 3) * 16) + ":" + name, 0x8000 + prop);
      }
    }
    return map;
  }

  /**
   * Each byte is masked to 0..255 before shifting, so sign extension never leaks in and the result
   * stays an unsigned 32-bit value held in a long.
   */
  private static long u32(byte[] buffer, int at) {
    return (buffer[at] & 0xFFL)
        | (buffer[at + 1] & 0xFFL) << 8
        | (buffer[at + 2] & 0xFFL) << 16
        | (buffer[at + 3] & 0xFFL) << 24;
  }

  private static String guid(byte[] buffer, int at) {
    // The first three groups are read little-endian, while the last eight bytes print in stored
    // order. Each %02X byte prints as two hex digits even when the byte is negative.
    return String.format(
        Locale.ROOT,
        "%08X-%04X-%04X-%02X%02X-%02X%02X%02X%02X%02X%02X",
        u32(buffer, at),
        (buffer[at + 4] & 0xFF) | (buffer[at + 5] & 0xFF) << 8,
        (buffer[at + 6] & 0xFF) | (buffer[at + 7] & 0xFF) << 8,
        buffer[at + 8],
        buffer[at + 9],
        buffer[at + 10],
        buffer[at + 11],
        buffer[at + 12],
        buffer[at + 13],
        buffer[at + 14],
        buffer[at + 15]);
  }

  /**
   * A missing class reads as empty, and a class matching no prefix leaves mail.kind untouched and
   * adds no fields; notes and contact groups only set the kind.
   */
  static void describe(Mail mail, Chunks properties, Map<String, Integer> names) {
    String klass = MsgReader.stringProperty(properties, 0x001A);
    klass = klass == null ? "" : klass.toLowerCase(Locale.ROOT);
    Props props = new Props(properties, names);
    if (klass.startsWith("ipm.appointment") || klass.startsWith("ipm.schedule.meeting")) {
      // Order matters: "ipm.appointment" wins first, and cancellation is tested before the
      // responses. For example, "ipm.schedule.meeting.resp.tent" gives "Meeting tentatively
      // accepted", while "ipm.schedule.meeting.request" falls through to "Meeting request".
      mail.kind =
          klass.startsWith("ipm.appointment")
              ? "Appointment"
              : klass.contains(".canceled")
                  ? "Meeting cancellation"
                  : klass.contains(".resp.pos")
                      ? "Meeting accepted"
                      : klass.contains(".resp.tent")
                          ? "Meeting tentatively accepted"
                          : klass.contains(".resp.neg")
                              ? "Meeting declined"
                              : "Meeting request";
      // Responses pass false, so they keep their To and Cc lines and get no attendee fields.
      appointment(mail, props, !klass.contains(".resp."));
    } else if (klass.startsWith("ipm.task")) {
      mail.kind = "Task";
      task(mail, props);
    } else if (klass.startsWith("ipm.contact")) {
      mail.kind = "Contact";
      contact(mail, props);
    } else if (klass.startsWith("ipm.stickynote")) {
      mail.kind = "Note";
    } else if (klass.startsWith("ipm.distlist")) {
      mail.kind = "Contact group";
    }
  }

  private static void appointment(Mail mail, Props props, boolean request) {
    field(mail, "Location", props.string(APPOINTMENT, 0x8208));
    // Reads true only for a Boolean TRUE; a missing or non-Boolean value means a timed item.
    boolean allDay = Boolean.TRUE.equals(props.value(APPOINTMENT, 0x8215));
    Calendar start = props.time(APPOINTMENT, 0x820D);
    Calendar end = props.time(APPOINTMENT, 0x820E);
    // Zone rules are decoded for the start's year; with no start, the year 2000 is passed.
    int year = start == null ? 2000 : start.get(Calendar.YEAR);
    // The start and end can carry different zones; the older zone structure is the fallback for
    // the start, and an all-day item uses the start zone for both.
    MsgZone startZone = MsgZone.definition(props.binary(APPOINTMENT, 0x825E), year);
    MsgZone endZone = MsgZone.definition(props.binary(APPOINTMENT, 0x825F), year);
    if (startZone == null) {
      startZone = MsgZone.struct(props.binary(APPOINTMENT, 0x8233));
    }
    if (endZone == null || allDay) {
      endZone = startZone;
    }
    if (allDay && end != null) {
      // An all-day end is exclusive, so step back a minute to show the last day itself.
      end = (Calendar) end.clone();
      end.add(Calendar.MINUTE, -1);
    }
    // All-day items show dates only, and local falls back to UTC formatting when no zone decoded.
    field(mail, "Start", local(start, startZone, !allDay));
    field(mail, "End", local(end, endZone, !allDay));
    if (allDay) {
      field(mail, "All day", "Yes");
    }
    String recurrence = props.string(APPOINTMENT, 0x8232);
    // Pattern text is preferred; the Boolean flag only yields the generic word "Recurring".
    if (recurrence == null && Boolean.TRUE.equals(props.value(APPOINTMENT, 0x8223))) {
      recurrence = "Recurring";
    }
    field(mail, "Recurrence", recurrence);
    field(mail, "Time zone", props.string(APPOINTMENT, 0x8234));
    if (props.value(APPOINTMENT, 0x8205) instanceof Number busy
        && busy.intValue() >= 0
        && busy.intValue() < BUSY.length) {
      field(mail, "Show as", BUSY[busy.intValue()]);
    }
    if (!request) {
      return;
    }
    String required = props.string(APPOINTMENT, 0x823B);
    String optional = props.string(APPOINTMENT, 0x823C);
    // Attendee lists are stored with ";" separators and shown with commas; when a list is missing,
    // the To or Cc line stands in for it.
    field(mail, "Required attendees", required != null ? required.replace(";", ",") : mail.to);
    field(mail, "Optional attendees", optional != null ? optional.replace(";", ",") : mail.cc);
    // We have moved these onto the fields above, and if we leave them they print twice as
    // "To"/"Cc" lines that say the same thing.
    mail.to = null;
    mail.cc = null;
    // Marked as organizer only when a sender is known.
    mail.organizer = mail.from != null;
  }

  private static void task(Mail mail, Props props) {
    if (props.value(TASK, 0x8101) instanceof Number status
        && status.intValue() >= 0
        && status.intValue() < TASK_STATUS.length) {
      field(mail, "Status", TASK_STATUS[status.intValue()]);
    }
    if (props.value(TASK, 0x8102) instanceof Number complete) {
      // Clamped to 0..1 before rounding, so 0.456 shows "46%" and 1.5 shows "100%".
      double fraction = Math.max(0, Math.min(1, complete.doubleValue()));
      field(mail, "% Complete", Math.round(fraction * 100) + "%");
    }
    // Task dates are shown as UTC dates only, with no zone conversion.
    field(mail, "Start date", time(props.time(TASK, 0x8104), false));
    field(mail, "Due date", time(props.time(TASK, 0x8105), false));
    field(mail, "Date completed", time(props.time(TASK, 0x810F), false));
    field(mail, "Owner", props.string(TASK, 0x811F));
    field(mail, "Total work", minutes(props.value(TASK, 0x8111)));
    field(mail, "Actual work", minutes(props.value(TASK, 0x8110)));
    // A plain property: 1 adds nothing, 2 shows "High", and any other number shows "Low".
    if (props.value(null, 0x0017) instanceof Number priority && priority.intValue() != 1) {
      field(mail, "Priority", priority.intValue() == 2 ? "High" : "Low");
    }
  }

  private static void contact(Mail mail, Props props) {
    field(mail, "Full name", props.string(null, 0x3001));
    field(mail, "Company", props.string(null, 0x3A16));
    field(mail, "Job title", props.string(null, 0x3A17));
    field(mail, "Department", props.string(null, 0x3A18));
    field(mail, "Office", props.string(null, 0x3A19));
    field(mail, "File as", props.string(ADDRESS, 0x8005));
    // A full address string wins when present; otherwise the five parts are joined, read from the
    // ADDRESS set for business and from plain ids for home and other.
    field(mail, "Business address", address(props.string(ADDRESS, 0x801B), props, ADDRESS, 0x8045, 0x8046, 0x8047, 0x8048, 0x8049));
    field(mail, "Home address", address(props.string(ADDRESS, 0x801A), props, null, 0x3A5D, 0x3A59, 0x3A5C, 0x3A5B, 0x3A5A));
    field(mail, "Other address", address(props.string(ADDRESS, 0x801C), props, null, 0x3A63, 0x3A5F, 0x3A62, 0x3A61, 0x3A60));
    field(mail, "Business phone", props.string(null, 0x3A08));
    field(mail, "Business phone 2", props.string(null, 0x3A1B));
    field(mail, "Home phone", props.string(null, 0x3A09));
    field(mail, "Home phone 2", props.string(null, 0x3A2F));
    field(mail, "Mobile", props.string(null, 0x3A1C));
    field(mail, "Primary phone", props.string(null, 0x3A1A));
    field(mail, "Company phone", props.string(null, 0x3A57));
    field(mail, "Business fax", props.string(null, 0x3A24));
    field(mail, "Home fax", props.string(null, 0x3A25));
    field(mail, "Pager", props.string(null, 0x3A21));
    field(mail, "Car phone", props.string(null, 0x3A1E));
    field(mail, "Other phone", props.string(null, 0x3A1F));
    field(mail, "Assistant", props.string(null, 0x3A30));
    field(mail, "Assistant phone", props.string(null, 0x3A2E));
    field(mail, "E-mail", email(props, 0x8083, 0x8080));
    field(mail, "E-mail 2", email(props, 0x8093, 0x8090));
    field(mail, "E-mail 3", email(props, 0x80A3, 0x80A0));
    field(mail, "IM address", props.string(ADDRESS, 0x8062));
    String web = props.string(ADDRESS, 0x802B);
    // The plain-id page is used only when the named one is absent or blank.
    field(mail, "Web page", web != null ? web : props.string(null, 0x3A51));
    field(mail, "Personal web page", props.string(null, 0x3A50));
    field(mail, "Birthday", time(props.time(null, 0x3A42), false));
    field(mail, "Anniversary", time(props.time(null, 0x3A41), false));
    field(mail, "Nickname", props.string(null, 0x3A4F));
    field(mail, "Spouse", props.string(null, 0x3A48));
    field(mail, "Manager", props.string(null, 0x3A4E));
  }

  /**
   * Returns null without an address. A display name that already contains the address is dropped;
   * otherwise display "Ann" yields "Ann <address>".
   */
  private static String email(Props props, int addressId, int displayId) {
    String address = props.string(ADDRESS, addressId);
    if (address == null) {
      return null;
    }
    String display = props.string(ADDRESS, displayId);
    return display == null || display.contains(address) ? address : display + " <" + address + ">";
  }

  private static String address(
      String whole, Props props, String set, int street, int city, int state, int postalCode, int country) {
    if (whole != null) {
      return whole;
    }
    List<String> lines = new ArrayList<>();
    // Parts join in street, city, state, postal code, country order, skipping missing ones, so a
    // city and country alone give "City, Country"; no parts at all give null.
    for (int id : new int[] {street, city, state, postalCode, country}) {
      String value = props.string(set, id);
      if (value != null) {
        lines.add(value);
      }
    }
    return lines.isEmpty() ? null : String.join(", ", lines);
  }

  private static String minutes(Object value) {
    // Zero, negative or non-numeric values give null. Whole hours read as hours, so 120 gives "2
    // hours" and 60 gives "1 hour", while 90 gives "90 minutes".
    if (value instanceof Number total && total.longValue() > 0) {
      long m = total.longValue();
      return m % 60 == 0 ? (m / 60) + (m == 60 ? " hour" : " hours") : m + " minutes";
    }
    return null;
  }

  private static String local(Calendar instant, MsgZone zone, boolean withTime) {
    // With no zone, or a year outside 1700..4000, formatting goes to time, which returns null for
    // such years.
    if (zone == null || instant == null || instant.get(Calendar.YEAR) < 1700 || instant.get(Calendar.YEAR) > 4000) {
      return time(instant, withTime);
    }
    ZonedDateTime shown =
        instant.toInstant().atZone(zone.offset(instant.toInstant()));
    return DateTimeFormatter.ofPattern(withTime ? "EEE, d MMM yyyy HH:mm" : "EEE, d MMM yyyy", Locale.ROOT)
        .format(shown);
  }

  static String time(Calendar instant, boolean withTime) {
    // Years outside 1700..4000 are treated as absent and give no field.
    if (instant == null || instant.get(Calendar.YEAR) < 1700 || instant.get(Calendar.YEAR) > 4000) {
      return null;
    }
    // A new formatter is built per call because SimpleDateFormat is not safe to share across
    // threads.
    SimpleDateFormat format =
        new SimpleDateFormat(
            withTime ? "EEE, d MMM yyyy HH:mm 'UTC'" : "EEE, d MMM yyyy", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(instant.getTime());
  }

  private static void field(Mail mail, String label, String value) {
    // Blank values add nothing. Fields keep call order, which is the order they are listed in.
    if (value != null && !value.isBlank()) {
      mail.fields.add(new String[] {label, LINES.matcher(value.strip()).replaceAll(", ")});
    }
  }

  /** Resolves the GUID plus number naming scheme into the local ids the property reader uses. */
  private record Props(Chunks main, Map<String, Integer> names) {
    private int id(String set, int numOrId) {
      // A null set means the number already is a local id; an unmapped name gives -1, so each
      // getter returns null without reading the property.
      if (set == null) {
        return numOrId;
      }
      Integer mapped = names.get(set + ":" + numOrId);
      return mapped == null ? -1 : mapped;
    }

    String string(String set, int numOrId) {
      int localId = id(set, numOrId);
      String value = localId < 0 ? null : MsgReader.stringProperty(main, localId);
      // Blank values read as null, and line breaks collapse to ", " before EmlReader.clean runs.
      return value == null || value.isBlank()
          ? null
          : EmlReader.clean(LINES.matcher(value.strip()).replaceAll(", "));
    }

    Calendar time(String set, int numOrId) {
      int localId = id(set, numOrId);
      return localId < 0 ? null : MsgReader.systemTime(main, localId);
    }

    byte[] binary(String set, int numOrId) {
      int localId = id(set, numOrId);
      return localId < 0 ? null : MsgReader.binaryProperty(main, localId);
    }

    Object value(String set, int numOrId) {
      int localId = id(set, numOrId);
      return localId < 0 ? null : MsgReader.fixed(main, localId);
    }
  }
}
