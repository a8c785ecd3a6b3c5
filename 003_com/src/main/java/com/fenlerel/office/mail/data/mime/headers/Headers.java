/*
 * Parses a block of mail header lines from a ByteInput into address lists, subject, date, content
 * type, disposition, transfer encoding and content id. parse drives one Tokenizer across the
 * block, and parseHeader dispatches on each upper-cased header name to the matching handler, each
 * of which advances that same tokenizer. Tokens a handler leaves unread are skipped one per loop
 * pass until the next NAME token, so a handler only consumes what it understands.
 */
package com.fenlerel.office.mail.data.mime.headers;

import android.text.TextUtils;

import com.fenlerel.office.mail.data.MailAddress;
import com.fenlerel.util.ByteInput;
import com.fenlerel.util.UpperCaseCharSequence;

import java.io.IOException;
import java.util.List;

public final class Headers {

    private AddressListParser fromHeaders = new AddressListParser();
    private AddressListParser toHeaders = new AddressListParser();
    private AddressListParser ccHeaders = new AddressListParser();
    private AddressListParser replyToHeaders = new AddressListParser();
    private AddressListParser bccHeaders = new AddressListParser();
    private ContentType contentType = new ContentType();
    private ContentDisposition contentDisposition = new ContentDisposition();
    private Headers.Encoding encoding;
    private CharSequence subject;
    private CharSequence date;
    private String contentId;
    /**
     * Scratch buffer that upper-cases text for case-insensitive comparison. It is reused for both
     * header names and encoding values, and it is null outside parse.
     */
    private UpperCaseCharSequence headerName;

    public Headers() {
        // This stays in place when no recognised Content-Transfer-Encoding value appears.
        this.encoding = Headers.Encoding.SEVEN_BIT;
    }

    private void parseHeader(Tokenizer tokenizer) throws IOException {
        // A non-NAME token here is left over from the previous header, so it is discarded one
        // token at a time.
        if (tokenizer.getEventType() != Tokenizer.EventType.NAME) {
            tokenizer.next();
        } else {
            this.headerName.set(tokenizer.getValue());
            if (TextUtils.equals("TO", this.headerName)) {
                this.toHeaders.parse(tokenizer);
            } else if (TextUtils.equals("FROM", this.headerName)) {
                this.fromHeaders.parse(tokenizer);
            } else if (TextUtils.equals("CC", this.headerName)) {
                this.ccHeaders.parse(tokenizer);
            } else if (TextUtils.equals("BCC", this.headerName)) {
                this.bccHeaders.parse(tokenizer);
            } else if (TextUtils.equals("REPLY-TO", this.headerName)) {
                this.replyToHeaders.parse(tokenizer);
            } else if (TextUtils.equals("SUBJECT", this.headerName)) {
                // readValue takes the raw remainder of the line and already advances to the next
                // token, so no extra next() is needed here. Encoded words in the value are then
                // decoded.
                this.subject = EncodedWordDecoder.decodeAll(tokenizer.readValue());
            } else if (TextUtils.equals("DATE", this.headerName)) {
                this.date = tokenizer.readValue();
            } else if (TextUtils.equals("CONTENT-TYPE", this.headerName)) {
                this.contentType.parse(tokenizer);
            } else if (TextUtils.equals("CONTENT-DISPOSITION", this.headerName)) {
                this.contentDisposition.parse(tokenizer);
            } else if (TextUtils.equals("CONTENT-TRANSFER-ENCODING", this.headerName)) {
                this.parseContentTransferEncoding(tokenizer);
            } else if (TextUtils.equals("CONTENT-ID", this.headerName)) {
                this.parseContentId(tokenizer);
            } else {
                tokenizer.next();
            }
        }
    }

    private void parseContentId(Tokenizer tokenizer) throws IOException {
        tokenizer.next();
        // Only an id opened with a < delimiter is recorded; otherwise contentId keeps its previous
        // value.
        if (tokenizer.getEventType() == Tokenizer.EventType.DELIMITER && TextUtils.equals(tokenizer.getValue(), "<")) {
            StringBuilder builder = new StringBuilder();
            int reading = 1;

            do {
                tokenizer.next();
                // Whitespace and comments between tokens are dropped by the tokenizer, so the
                // pieces concatenate directly: "< abc @host >" yields "abc@host". A NAME or END
                // token also stops the loop, keeping whatever was collected when > is missing.
                switch(tokenizer.getEventType()) {
                    case DELIMITER:
                        if (TextUtils.equals(tokenizer.getValue(), ">")) {
                            reading = 0;
                            break;
                        }
                        // any other delimiter is part of the id
                    case QUOTE:
                    case ATOM:
                        builder.append(tokenizer.getValue());
                        break;
                    default:
                        reading = 0;
                }
            } while(reading != 0);

            this.contentId = builder.toString();
        }

    }

    private void parseContentTransferEncoding(Tokenizer tokenizer) throws IOException {
        tokenizer.next();
        switch(tokenizer.getEventType()) {
            case QUOTE:
            case ATOM:
                // Reuses the name buffer to upper-case the value, so "base64" matches BASE64.
                // Unrecognised values leave the encoding unchanged.
                this.headerName.set(tokenizer.getValue());
                if (TextUtils.equals("7BIT", this.headerName)) {
                    this.encoding = Headers.Encoding.SEVEN_BIT;
                } else if (TextUtils.equals("8BIT", this.headerName)) {
                    this.encoding = Headers.Encoding.EIGHT_BIT;
                } else if (TextUtils.equals("QUOTED-PRINTABLE", this.headerName)) {
                    this.encoding = Headers.Encoding.QUOTED_PRINTABLE;
                } else if (TextUtils.equals("BASE64", this.headerName)) {
                    this.encoding = Headers.Encoding.BASE64;
                }
        }

    }

    public CharSequence getSubject() {
        return this.subject;
    }

    public CharSequence getDate() {
        return this.date;
    }

    public List<MailAddress> getFrom() {
        return this.fromHeaders.getAddresses();
    }

    public Headers.Encoding getEncoding() {
        return this.encoding;
    }

    public List<MailAddress> getTo() {
        return this.toHeaders.getAddresses();
    }

    public List<MailAddress> getCc() {
        return this.ccHeaders.getAddresses();
    }

    public List<MailAddress> getBcc() {
        return this.bccHeaders.getAddresses();
    }

    public List<MailAddress> getReplyTo() {
        return this.replyToHeaders.getAddresses();
    }

    public String getContentId() {
        return this.contentId;
    }

    public ContentType getContentType() {
        return this.contentType;
    }

    public ContentDisposition getContentDisposition() {
        return this.contentDisposition;
    }

    public void parse(ByteInput inputStream) throws IOException {
        // Fields are not reset here, so values from an earlier parse on this instance stay unless
        // a header overwrites them.
        headerName = new UpperCaseCharSequence();
        // The constructor already reads the first header name, so the loop starts on a NAME token,
        // or on END for empty input, where next() does nothing.
        Tokenizer tokenizer = new Tokenizer(inputStream);

        do {
            this.parseHeader(tokenizer);
        } while(tokenizer.getEventType() != Tokenizer.EventType.END);

        headerName = null;
    }

    public static enum Encoding {
        SEVEN_BIT,
        EIGHT_BIT,
        BASE64,
        QUOTED_PRINTABLE;
    }
}
