package stirling.software.officeconvert.topdf.mail;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Format-neutral mail model filled by the readers. */
public final class Mail {

    public record Attachment(String name, String type, long size, byte[] data, String contentId, String location) {}

    // body is a sequence of html, text and image segments
    public sealed interface Segment permits Html, Text, Image {}

    public record Html(String html) implements Segment {}

    public record Text(String text) implements Segment {}

    /** body image, referenced by content id or inline id */
    public record Image(String reference) implements Segment {}

    String subject;
    String from;
    String sender;
    String to;
    String cc;
    String bcc;
    String replyTo;
    String date;
    String kind;
    boolean organizer;
    byte[] rtf;

    final List<String[]> fields = new ArrayList<>();

    final List<Segment> body = new ArrayList<>();
    final List<Attachment> attachments = new ArrayList<>();
    final List<Mail> nested = new ArrayList<>();
    final Map<Attachment, String> notes = new IdentityHashMap<>();

    public String subject() {
        return subject;
    }

    public String from() {
        return from;
    }

    public String to() {
        return to;
    }

    public String cc() {
        return cc;
    }

    public String date() {
        return date;
    }

    public List<Segment> body() {
        return body;
    }

    public List<Attachment> attachments() {
        return attachments;
    }

    public List<Mail> nested() {
        return nested;
    }

    public byte[] rtf() {
        return rtf;
    }

    boolean hasHtml() {
        for (Segment segment : body) {
            if (segment instanceof Html) {
                return true;
            }
        }
        return false;
    }
}
