/*
 * Pulls events from the reply and keeps the name of the most recently opened element until its end
 * tag; text seen meanwhile is trimmed and stored in the field that element names. Text of other
 * elements, such as the whitespace inside job, is ignored, and so is text after a closing tag.
 */
package com.fenlerel.pdfconverter;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the conversion server's job reply: {@code <job><jobId>..</jobId><state>..</state></job>}.
 * States 0 and 1: the job is queued or running; 2: done; 3: failed.
 */
public class ResponseParser {
    public static class ParsedResponse {
        public String jobId;
        public int state;
    }

    public ParsedResponse parse(InputStream in) throws IOException, XmlPullParserException {
        ParsedResponse result = new ParsedResponse();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(in, null);
        String element = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                element = null;
            } else if (event == XmlPullParser.TEXT && element != null) {
                String text = parser.getText().trim();
                if ("jobId".equals(element)) {
                    // A repeated element overwrites the earlier value; a missing jobId stays null
                    // and a missing state stays 0.
                    result.jobId = text;
                } else if ("state".equals(element)) {
                    try {
                        result.state = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        // A state that is not a whole number fails the parse like malformed XML
                        // rather than leaving a default in place.
                        throw new XmlPullParserException("bad state: " + text);
                    }
                }
            }
        }
        return result;
    }
}
