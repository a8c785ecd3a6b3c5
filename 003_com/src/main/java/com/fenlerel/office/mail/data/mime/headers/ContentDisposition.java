/*
 * Parses a Content-Disposition header body from a shared Tokenizer. The disposition stays INLINE
 * unless the first token reads ATTACHMENT in any letter case. Only then are the following tokens
 * fed to a HeaderParamParser, which reports parameters back through onText, where a filename value
 * is kept for getName.
 */
package com.fenlerel.office.mail.data.mime.headers;

import android.text.TextUtils;

import com.fenlerel.util.UpperCaseCharSequence;

import java.io.IOException;

public final class ContentDisposition implements HeaderParamParser.ValueListener{
    private ContentDisposition.Disposition disposition;
    private String _name;

    public ContentDisposition.Disposition getDisposition() {
        return this.disposition;
    }

    public ContentDisposition() {
        this.disposition = ContentDisposition.Disposition.INLINE;
    }

    /**
     * Expects the tokenizer to be on the header name. For any other first value, only that one
     * token is read and the caller skips the rest of the line. A NAME or END token means the
     * header is over, so end() flushes the parameter parser before returning.
     */
    void parse(Tokenizer tokenizer) throws IOException {
        tokenizer.next();
        Tokenizer.EventType eventType;
        CharSequence value;
        switch(eventType = tokenizer.getEventType()) {
            case QUOTE:
            case ATOM:
                if ((value = tokenizer.getValue()) != null && value.length() > 0 && TextUtils.equals("ATTACHMENT", new UpperCaseCharSequence(value))) {
                    this.disposition = ContentDisposition.Disposition.ATTACHMENT;
                    HeaderParamParser headerParamParser = new HeaderParamParser(this);

                    while(true) {
                        tokenizer.next();
                        switch(eventType = tokenizer.getEventType()) {
                            case QUOTE:
                            case ATOM:
                            case DELIMITER:
                                if ((value = tokenizer.getValue()) != null && value.length() > 0) {
                                    headerParamParser.consume(tokenizer);
                                }
                                break;
                            default:
                                headerParamParser.end();
                                return;
                        }
                    }
                }
            default:
        }
    }

    @Override
    public void onBytes(String name, byte[] bytes) {

    }

    @Override
    public void onText(String name, String text) {
        // The match ignores letter case, and a repeated filename parameter replaces the earlier
        // one.
        if ( "filename".equalsIgnoreCase(name) ){
            _name = text;
        }
    }
    public String getName(){
        return _name;
    }

    public static enum Disposition {
        INLINE,
        ATTACHMENT;
    }
}
