package com.sonyericsson.extras.liveware.extension.gmail.parser;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.sonyericsson.extras.liveware.extension.gmail.Channel;
import com.sonyericsson.extras.liveware.extension.gmail.Item;
import com.sonyericsson.extras.liveware.extension.gmail.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeUtility;

/**
 * The Class GmailParser. Class for parsing messages retrieved from the Gmail
 * server and building the Message items.
 */
public class GmailParser {

    /** Needed for parsing the message id. */
    public static final String MESSAGE_ID = "Message-ID";
    /**  Value used for building the title of the channel. */
    private static final String CHANNEL_TITLE = "Gmail - Inbox for ";
    /** Mime type for plain text body emails. */
    private static final String TEXT_PLAIN = "TEXT/PLAIN";
    /** Mime type for html body emails. */
    private static final String TEXT_HTML = "text/html";
    /** Mime type for multipart emails. */
    private static final String MULTIPART = "multipart/";
    /** Encoding used for parsing emails. */
    private static final String ISO_ENCODE = "ISO-8859-1";
    /** Encoding used for parsing emails. */
    private static final String UTF_ENCODE = "UTF-8";

    /** Reference to application context. **/
    private Context mContext = null;

    /**
     * The Constructor.
     *
     * @param context Application context.
     */
    public GmailParser(final Context context) {
        mContext = context;
    }

    /**
     * Parses the message.
     *
     * @param inbox the list of messages files downloaded from the server
     * @return the channel which is transformed by the list of parsed messages
     * @see Channel
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public Channel parseMessage(final List<Message> inbox) throws IOException {
        Channel channel = new Channel();

        ArrayList<Item> itemList = new ArrayList<Item>();
        // For a null or empty inbox, the channel gets only an empty item list, with no link or
        // title. Otherwise the link and title come from the first message's store, so all messages
        // are treated as one account.
        if (inbox != null && inbox.size() > 0) {
            channel.setLink(inbox.get(0).getFolder().getStore().getURLName().getHost());
            channel.setTitle(CHANNEL_TITLE
                    + inbox.get(0).getFolder().getStore().getURLName().getUsername());

            for (int i = 0; i < inbox.size(); i++) {
                Item item = new Item();

                String title = null;
                // Zero means "no date", and in that case the item's time is never set.
                long sendDate = 0;
                String link = null;
                String item_content = null;
                String fromName = null;
                String fromAddress = null;
                boolean seen = false;

                // A MessagingException stops reading fields for this message only. Fields read
                // before the failure are kept, the rest keep their defaults, and the item is still
                // added to the list.
                try {

                    if (inbox.get(i).getHeader(MESSAGE_ID) != null
                            && inbox.get(i).getHeader(MESSAGE_ID).length > 0) {
                        link = inbox.get(i).getHeader(MESSAGE_ID)[0];
                    }

                    if (inbox.get(i).getFrom() != null && inbox.get(i).getFrom().length > 0) {
                        String[] fromVal = parseFrom(inbox.get(i).getFrom()[0].toString());
                        fromName = fromVal[0];
                        fromAddress = fromVal[1];
                    }

                    title = inbox.get(i).getSubject();

                    sendDate = inbox.get(i).getReceivedDate().getTime();

                    item_content = parseMessageContent(inbox.get(i));

                    seen = inbox.get(i).getFlags().contains(Flags.Flag.SEEN);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                if (title != null) {
                    // Only titles that mention one of these charset names are decoded as MIME
                    // encoded words. If decoding fails, the raw title is kept.
                    if (title.contains(ISO_ENCODE) || title.contains(UTF_ENCODE)) {
                        try {
                            title = MimeUtility.decodeText(title);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setDescription(title);
                }

                if (sendDate != 0) {
                    item.setTimeOfDate(sendDate);
                }

                if (link != null) {
                    item.setLink(link);
                }

                if (fromName != null) {
                    item.setTitle(fromName);
                }

                if (fromAddress != null) {
                    item.setEmailAddress(fromAddress);
                }

                if (item_content != null) {
                    item.setContent(item_content);
                }

                item.setReadStatus(seen);

                itemList.add(item);
            }

        }

        channel.setItemList(itemList);

        return channel;
    }

    /**
     * Method for retrieving the content of the message.
     *
     * @param message the message to be parsed
     * @return the content of the message
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws MessagingException the messaging exception
     */
    private String parseMessageContent(final Message message) throws IOException, MessagingException {

        String body = null;
        String content_string = null;
        String pureBody = null;

        Object content = message.getContent();
        if (content instanceof String) {

            if (message.isMimeType(TEXT_PLAIN)) {
                content_string = (String)content;
            } else if (message.isMimeType(TEXT_HTML)) {
                pureBody = (String)content;
            }

        } else if (content instanceof Multipart) {

            Multipart mp = (Multipart)content;
            // Later parts of the same type overwrite earlier ones, so the last text/plain part and
            // the last text/html part win.
            for (int j = 0; j < mp.getCount(); j++) {
                BodyPart bp = mp.getBodyPart(j);

                if (bp.isMimeType(TEXT_PLAIN)) {
                    content_string = (String)bp.getContent();
                } else if (bp.isMimeType(TEXT_HTML)) {
                    pureBody = (String)bp.getContent();
                }
            }

            // Nested multiparts are searched only when this level has no direct text or HTML part.
            if (pureBody == null && content_string == null) {
                if (mp.getContentType().contains(MULTIPART)) {
                    content_string = getText(mp);
                }
            }
        }

        // Plain text is preferred over HTML, and HTML is reduced to text. If neither exists, the
        // body is the localized not-supported text, or an empty string when there is no context.
        if (content_string != null) {
            body = content_string;
        } else if (pureBody != null) {
            body = parseHtmlContent(pureBody);
        } else {
            body = "";
            if (mContext != null) {
                body = mContext.getResources().getText(R.string.email_content_not_supported)
                        .toString();
            }
        }
        return body;
    }

    /**
     * Returns text content from any MimeMultipart.
     */
    private String getText(final Multipart mp) throws MessagingException, IOException {
        String content_string = null;
        String html_string = null;
        String content = "";
        for (int j = 0; j < mp.getCount(); j++) {
            BodyPart bp = mp.getBodyPart(j);
            if (bp.getContent() instanceof Multipart) {
                // The first nested multipart returns at once. Any parts after it, and any text
                // already found at this level, are ignored.
                return getText((Multipart)bp.getContent());
            } else {
                if (bp.isMimeType(TEXT_PLAIN)) {
                    // Parts that carry a disposition, such as attachments, are skipped, so only
                    // body text counts.
                    if (bp.getDisposition() == null) {
                        content_string = (String)bp.getContent();
                    }
                }
                if (bp.isMimeType(TEXT_HTML)) {
                    if (bp.getDisposition() == null) {
                        html_string = (String)bp.getContent();
                    }
                }
            }
        }

        if (content_string != null) {
            content = content_string;
        } else {
            if (html_string != null) {
                content = parseHtmlContent(html_string);
            } else {
                if (mContext != null) {
                    content = mContext.getResources().getText(R.string.email_content_not_supported)
                            .toString();
                }
            }
        }
        return content;
    }

    /**
     * Method for parsing the HTML content of the message.
     *
     * @param htmlContent the HTML content
     * @return the text content of the message
     */
    private String parseHtmlContent(final String htmlContent) {
        String parsedString = htmlContent;

        // Style blocks are removed before conversion so their CSS text does not end up in the
        // result. The non-greedy match removes each block separately.
        parsedString = parsedString.replaceAll("<style(.|\n|\r)*?style>", "");
        Spanned s = Html.fromHtml(parsedString);
        parsedString = s.toString();

        // Comment blocks that remain in the converted text are removed the same way, one at a
        // time.
        parsedString = parsedString.replaceAll("<\\!--(.|\n|\r)*?-->", "");

        return parsedString;
    }

    /**
     * Helper method for extracting the sender name and the address from the
     * from email part.
     *
     * @param fromVal the from value
     * @return the array with name and address of the sender
     */
    private String[] parseFrom(final String fromVal) {
        String[] from = new String[2];
        // Quotes and backslashes are stripped before decoding and splitting.
        String nameAndAddress = fromVal.replace("\"", "").replace("\\", "");

        if (nameAndAddress.contains(ISO_ENCODE) || nameAndAddress.contains(UTF_ENCODE)) {
            try {
                nameAndAddress = MimeUtility.decodeText(nameAndAddress);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        int index = nameAndAddress.indexOf("<");
        // Without "<", the whole string is used as both the name and the address.
        if (index == -1) {
            from[0] = nameAndAddress;
            from[1] = nameAndAddress;
        } else {
            // In the form "Name <addr>", the name stops one character before "<", which drops the
            // separating space, and the last character is dropped from the address. For example,
            // with "<" at index 4 the name is characters 0 to 2 and the address starts at index 5.
            from[0] = nameAndAddress.substring(0, index - 1);
            from[1] = nameAndAddress.substring(index + 1, nameAndAddress.length() - 1);
        }

        return from;
    }
}
