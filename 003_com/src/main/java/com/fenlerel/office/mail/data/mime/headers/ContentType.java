/*
 * Parses a Content-Type header value into its media type and its boundary, name, start and charset
 * parameters. parse joins the tokens before the first ';' into the type and lower-cases it. After
 * that it passes each token to a HeaderParamParser, which reports the parameters back through
 * onText and onBytes. The getters return null for anything not seen.
 */
package com.fenlerel.office.mail.data.mime.headers;

import java.io.IOException;
import java.util.Locale;

public final class ContentType implements HeaderParamParser.ValueListener {
    private String _type;
    private String _name;
    private String _charset;
    private String boundary;
    private String start;

    public String getStart() {
        return this.start;
    }

    void parse(Tokenizer tokenizer) throws IOException {
        HeaderParamParser paramParser = null;
        StringBuilder sb = new StringBuilder();
        int state = 0;
        // sb doubles as the loop flag: the first event that is not a quote, atom or delimiter sets
        // it to null and ends the loop.
        while (sb != null) {
            tokenizer.next();
            switch (tokenizer.getEventType()) {
                case QUOTE:
                case ATOM:
                case DELIMITER:
                    CharSequence value = tokenizer.getValue();
                    if (value != null && value.length() > 0) {
                        switch (state) {
                            case 0:
                                // Everything before the first ';' is joined without separators, so
                                // the tokens "text", "/" and "plain" give "text/plain". A leading
                                // ';' leaves the type null.
                                if (value.charAt(0) == ';') {
                                    state = 1;
                                    if (sb.length() > 0) {
                                        this._type = sb.toString();
                                        sb.delete(0, sb.length());
                                    }
                                    paramParser = new HeaderParamParser(this);
                                    break;
                                }
                                sb.append(value);
                                break;
                            case 1:
                                // The first ';' is not forwarded; later tokens, including any
                                // further ';' delimiters, go to the parameter parser.
                                paramParser.consume(tokenizer);
                                break;
                            default:
                                assert false;
                                throw new RuntimeException();
                        }
                    }
                    break;
                default:
                    // Covers a value with no parameters, where the type was never stored at a ';'.
                    if (state == 0 && sb.length() > 0) {
                        this._type = sb.toString();
                    }
                    sb = null;
            }
        }
        // Lets the parameter parser report a parameter still pending when the tokens ran out;
        // skipped when no ';' was seen.
        if (paramParser != null) {
            paramParser.end();
        }
        if (this._type != null) {
            this._type = this._type.toLowerCase(Locale.US);
        }
    }

    @Override
    public void onBytes(String name, byte[] value) {
    }

    @Override
    public void onText(String name, String value) {
        // Names compare case-insensitively, unknown parameters are ignored, and a repeated
        // parameter overwrites the earlier value.
        if ("boundary".equalsIgnoreCase(name)) {
            this.boundary = value;
        } else if ("name".equalsIgnoreCase(name)) {
            this._name = value;
        } else if ("start".equalsIgnoreCase(name)) {
            // The first and last characters are dropped, so "<part1>" becomes "part1"; a value of
            // two characters or fewer leaves start unchanged.
            int len = value.length();
            if (len > 2) {
                this.start = value.substring(1, len - 1);
            }
        } else if ("charset".equalsIgnoreCase(name)) {
            this._charset = value;
        }
    }

    public String getBoundary() {
        return this.boundary;
    }

    public String getCharset() {
        return this._charset;
    }

    public String getName() {
        return this._name;
    }

    public String getType() {
        return this._type;
    }
}
