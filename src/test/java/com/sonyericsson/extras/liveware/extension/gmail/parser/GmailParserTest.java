/*
 * Builds MIME messages from raw header and body text, gives each a fixed received date and an IMAP
 * inbox folder, and runs them through GmailParser.parseMessage to check the resulting Channel and
 * Items. mail prepends Message-ID, From and Subject headers to the given part. multipart wraps
 * parts with a boundary named after the subtype, and body returns the trimmed content of the first
 * item. The tests cover which MIME part becomes the body, the fallback text, header decoding and
 * the read flag.
 */
package com.sonyericsson.extras.liveware.extension.gmail.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.extras.liveware.extension.gmail.Channel;
import com.sonyericsson.extras.liveware.extension.gmail.Item;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GmailParser on the mails an IMAP inbox hands out. */
@RunWith(RobolectricTestRunner.class)
public class GmailParserTest {

    private static final Session SESSION = Session.getInstance(new Properties());
    private static final Folder INBOX = new IMAPFolder("INBOX", '/', new IMAPStore(SESSION,
            new URLName("imaps", "imap.gmail.com", 993, null, "user@gmail.com", null)), null) { };

    /** A received mail: headers and body as the server sends them. */
    private static Message mail(String part) throws Exception {
        // The test strings use "\n", which is turned into CRLF, the line ending MIME parsing
        // expects. ISO-8859-1 keeps each char as a single byte.
        String raw = ("Message-ID: <m1@x>\nFrom: Ann <ann@example.com>\nSubject: S\n" + part)
                .replace("\n", "\r\n");
        return new MimeMessage(SESSION, new ByteArrayInputStream(
                raw.getBytes(StandardCharsets.ISO_8859_1))) {
            // A MimeMessage parsed from a stream has no received date or folder of its own, so
            // these overrides give every mail the time 5000 ms and the inbox.
            @Override
            public Date getReceivedDate() {
                return new Date(5000);
            }

            @Override
            public Folder getFolder() {
                return INBOX;
            }
        };
    }

    private static Channel parse(Message... messages) throws Exception {
        // A new parser is made for each call on the Robolectric application, and the varargs are
        // copied into a mutable ArrayList.
        return new GmailParser(RuntimeEnvironment.getApplication()).parseMessage(
                new ArrayList<Message>(List.of(messages)));
    }

    private static String body(String part) throws Exception {
        return parse(mail(part)).getItemList().get(0).getContent().trim();
    }

    private static String multipart(String type, String... parts) {
        // The boundary is the subtype itself: multipart("mixed", a) puts "--mixed" before a and
        // "--mixed--" at the end. Nesting different subtypes keeps the boundaries distinct.
        StringBuilder sb = new StringBuilder("Content-Type: multipart/" + type
                + "; boundary=" + type + "\n\n");
        for (String part : parts) {
            sb.append("--").append(type).append('\n').append(part).append('\n');
        }
        return sb.append("--").append(type).append("--").toString();
    }

    @Test
    public void bodyIsPlainTextOrTheTextOfHtml() throws Exception {
        assertEquals("Plain body", body("Content-Type: text/plain\n\nPlain body"));
        // For HTML only the text is kept, since style content and tags drop out, giving "Hello
        // there". In an alternative, the plain part wins even when it comes second.
        assertEquals("Hello there", body("Content-Type: text/html\n\n<html><head><style>"
                + "p {color: red}</style></head><body><p>Hello <b>there</b></p></body></html>"));
        assertEquals("Plain body", body(multipart("alternative",
                "Content-Type: text/html\n\n<p>Html body</p>",
                "Content-Type: text/plain\n\nPlain body")));
    }

    @Test
    public void nestedMultipartsGiveTheBodyNotTheAttachments() throws Exception {
        // An alternative nested inside mixed gives its plain text, and a part marked as an
        // attachment is skipped even when it is text/plain.
        assertEquals("Nested body", body(multipart("mixed",
                multipart("alternative", "Content-Type: text/plain\n\nNested body",
                        "Content-Type: text/html\n\n<p>Nested html</p>"),
                "Content-Type: application/pdf\nContent-Disposition: attachment\n\n%PDF")));
        assertEquals("Html body", body(multipart("mixed", multipart("related",
                "Content-Type: text/html\n\n<p>Html body</p>",
                "Content-Type: text/plain\nContent-Disposition: attachment\n\nATTACHED"))));
    }

    @Test
    public void mailWithoutTextSaysItCannotBeShown() throws Exception {
        // A mail with only an image part gets a fixed message instead of a body.
        assertEquals("This mail content cannot be shown.",
                body("Content-Type: image/png\nContent-Transfer-Encoding: base64\n\niVBORw0K"));
    }

    @Test
    public void headersGiveSenderSubjectLinkTimeAndReadState() throws Exception {
        Message encoded = mail("Content-Type: text/plain\n\nx");
        // Encoded words in Subject and From are decoded. The subject becomes the description, the
        // sender's name the title, and the SEEN flag the read status.
        encoded.setHeader("Subject", "=?ISO-8859-1?Q?Caf=E9_ouvert?=");
        encoded.setHeader("From", "=?UTF-8?B?SsO2cmcgTcO8bGxlcg==?= <jorg@example.com>");
        encoded.setHeader("Message-ID", "<abc@mail.gmail.com>");
        encoded.setFlag(Flags.Flag.SEEN, true);
        Message bare = mail("Content-Type: text/plain\n\ny");
        bare.setHeader("From", "bob@example.com");
        Message anonymous = mail("Content-Type: text/plain\n\nz");
        // With neither Message-ID nor From, the link and title are null, but the body is still
        // parsed.
        anonymous.removeHeader("Message-ID");
        anonymous.removeHeader("From");

        Channel channel = parse(encoded, bare, anonymous);
        assertEquals("Gmail - Inbox for user@gmail.com", channel.getTitle());
        Item first = channel.getItemList().get(0);
        assertEquals("Café ouvert", first.getDescription());
        assertEquals("Jörg Müller", first.getTitle());
        assertEquals("jorg@example.com", first.getEmailAddress());
        assertEquals("<abc@mail.gmail.com>", first.getLink());
        assertEquals(5000, first.getTimeOfDate());
        assertTrue(first.getReadStatus());
        Item second = channel.getItemList().get(1);
        // A bare address with no name serves as both title and email address.
        assertEquals("bob@example.com", second.getTitle());
        assertEquals("bob@example.com", second.getEmailAddress());
        assertFalse(second.getReadStatus());
        Item third = channel.getItemList().get(2);
        assertNull(third.getLink());
        assertNull(third.getTitle());
        assertEquals("z", third.getContent().trim());
    }
}
