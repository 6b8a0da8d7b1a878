package stirling.software.officeconvert.topdf.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EmlReaderTest {

    private static final String MAIL = String.join("\r\n",
            "From: Ann <ann@example.org>",
            "Subject: =?UTF-8?Q?Caf=C3=A9_plans?=",
            "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=\"b1\"",
            "",
            "--b1",
            "Content-Type: multipart/alternative; boundary=\"b2\"",
            "",
            "--b2",
            "Content-Type: text/plain; charset=utf-8",
            "",
            "plain body",
            "--b2",
            "Content-Type: text/html; charset=utf-8",
            "",
            "<p>html body</p>",
            "--b2--",
            "--b1",
            "Content-Type: application/octet-stream; name=\"data.bin\"",
            "Content-Disposition: attachment; filename=\"data.bin\"",
            "Content-Transfer-Encoding: base64",
            "",
            "AAECAw==",
            "--b1--",
            "");

    @Test
    void prefersHtmlAlternativeAndKeepsAttachment() {
        Mail m = EmlReader.read(MAIL.getBytes(StandardCharsets.US_ASCII), new MimeAssets());
        assertEquals(1, m.body.size());
        assertEquals("<p>html body</p>", assertInstanceOf(Mail.Html.class, m.body.get(0)).html().trim());
        assertEquals(1, m.attachments.size());
        assertEquals("data.bin", m.attachments.get(0).name());
        assertEquals(4, m.attachments.get(0).data().length);
    }
}
