/*
 * Reads a comments part from the zip entry named at construction, collecting the author list and a
 * CellData per comment with its cell, author index and text. A state machine, whose states are
 * listed on the state field, routes each tag to the handler for the current nesting level.
 * Rich-text runs are joined into one string with a newline after each run. After parsing,
 * applyComments passes every comment that has text to the given sheet object.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.t;
import org.xml.sax.Attributes;

public class CommentsParser extends BaseXmlParser {
   public CommentsParser(String path) {
       this.path = path;
       comments = null;
       state = 0;
       currentComment = null;
    }
    /**
     * Entry name inside the archive, opened by openSource.
     */
    protected String path;
    /**
     * Stays null until the first comment with a valid cell reference is added.
     */
    protected ArrayList<CellData> comments;
    /**
     * Authors in document order; a comment's authorId indexes into this list.
     */
    protected ArrayList<String> authors = new ArrayList<String>();
    protected int state; // 0 = initial, 1 = commentList, 2 = comment, 3 = run, 4 = text, 5 = authors
    /**
     * Null when the comment's ref is missing or invalid; its text is still gathered but then
     * dropped.
     */
    protected CellData currentComment;
    protected boolean openSource() {
        return (zipStream != null && path != null) ? 
                zipStream.openEntry(path) : false;
    }

    protected boolean handleStartTag(String uri, String localName,
            Attributes atts) {
        // In state 0 only commentList or authors change the state; any other element is ignored.
        boolean s = true;
        if (3 == state)
            s = onTextRunStart(uri, localName, atts);
        else if (4 == state)
            s = onRunStart(uri, localName, atts);
        else if (2 == state)
            s = onTextStart(uri, localName, atts);
        else if (1 == state)
            s = onCommentStart(uri, localName, atts);
        else if (5 == state)
            s = onAuthorStart(uri, localName, atts);
        else {
            if (localName.compareTo("commentList") == 0)
                state = 1;
            else if (localName.compareTo("authors") == 0)
                state = 5;
        }
        return s;
    }

    protected boolean handleEndTag(String uri, String localName) {
        // Nothing happens for end tags in state 0.
        boolean s = true;
        if (3 == state)
            s = onTextRunEnd(uri, localName);
        else if (4 == state)
            s = onTextEnd(uri, localName);
        else if (2 == state)
            s = onCommentEnd(uri, localName);
        else if (1 == state)
            s = onCommentListEnd(uri, localName);
        else if (5 == state)
            s = onAuthorEnd(uri, localName);
        return s;
    }
    
    protected boolean onCommentStart(String uri, String localName,
            Attributes atts) {
        if (localName.compareTo("comment") == 0) {
            state = 2;
            readCommentRef(atts);
        } 
        return true;
    }
    protected boolean onCommentListEnd(String uri, String localName) {
        if (localName.compareTo("commentList") == 0)
            state = 0;
        return true;
    }
    protected boolean onAuthorStart(String uri, String localName,
            Attributes atts) {
        // Collecting stays on until the author end tag, so all text inside one author element is
        // joined.
        if (localName.compareTo("author") == 0)
            collectingText = true;
        return true;
    }
    protected boolean onTextStart(String uri, String localName,
            Attributes atts) {
        if (localName.compareTo("text") == 0)
            state = 4;
        return true;
    }
    protected boolean onCommentEnd(String uri, String localName) {
        if (localName.compareTo("comment") == 0) {
            state = 1;
            addComment();
        }
        return true;
    }
    /**
     * Inside a text element, r enters the run state, while a bare t outside any run starts
     * collecting directly.
     */
    protected boolean onRunStart(String uri, String localName,
            Attributes atts) {
        if (localName.compareTo("r") == 0)
            state = 3;
        else if (localName.compareTo("t") == 0)
            collectingText = true;
        return true;
    }
    /**
     * The buffer, holding all plain and run text of this comment, becomes its text and is then
     * cleared for the next comment.
     */
    protected boolean onTextEnd(String uri, String localName) {
        if (localName.compareTo("text") == 0) {
            state = 2;
            if (currentComment != null)
                currentComment.setText(textBuffer);
            resetText();
        } else if (localName.compareTo("t") == 0)
            collectingText = false;
        return true;
    }
    
    protected boolean onTextRunStart(String uri, String localName,
            Attributes atts) {
        if (localName.compareTo("t") == 0)
            collectingText = true;
        return true;
    }

    /**
     * Leaving a run returns to text state and appends a newline, so runs "Bob:" and "hi" yield
     * "Bob:\nhi\n".
     */
    protected boolean onTextRunEnd(String uri, String localName) {
        if (localName.compareTo("r") == 0) {
            state = 4;
            textBuffer += "\n";
        } else if (localName.compareTo("t") == 0)
            collectingText = false;
        return true;
    }

    /**
     * An author element with no text is not added to the list.
     */
    protected boolean onAuthorEnd(String uri, String localName) {
        if (localName.compareTo("author") == 0) {
            if (textBuffer != null)
                authors.add(textBuffer);
            collectingText = false;
            resetText();
            
        } else if (localName.compareTo("authors") == 0) {
            state = 0;
            collectingText = false;
            textBuffer = null;
        }
        return true;
    }

    
    /**
     * The ref string is parsed by CellReference; only a valid one yields a CellData, with the
     * column taken from left and the row from top. Integer.parseInt throws on a non-numeric
     * authorId.
     */
    protected void readCommentRef(Attributes atts) {
        currentComment = null;
        int idx = atts.getIndex("ref");
        if (-1 != idx) {
            String val = atts.getValue(idx);
            if (val != null) {
                CellReference ref = new CellReference(val);
                if (ref.valid) {
                    currentComment = new CellData();
                    currentComment.setColumn(ref.left);
                    currentComment.setRow(ref.top);
                } 
            }
        }
        if (currentComment != null) {
            idx = atts.getIndex("authorId");
            if (-1 != idx) {
                String val = atts.getValue(idx);
                if (val != null)
                    currentComment.id = Integer.parseInt(val);
            }
        }
    }
    
    /**
     * Comments without a valid reference are skipped; the list is created on first use.
     */
    protected void addComment(){
        if (currentComment != null) {
           if (comments == null)
               comments = new ArrayList<CellData>();
           comments.add(currentComment);
        }
    }
    
    /**
     * For each comment with text, builds a t from the text and passes ju the author name, or an
     * empty string when the id is negative or past the author list. It then calls sh.a with row
     * and column each reduced by one, and passes sheet.a(cn) to G on the object from bSg. Does
     * nothing when sh is null or no comments were read.
     */
    public void applyComments(am sh) {
        if (sh != null && comments != null) {
            int count = comments.size();
            for (int i = 0; i<count; ++i) {
                CellData comm = comments.get(i);
                if (comm != null && comm.text != null) {
                    t cn = new t(comm.text);
                    if (comm.id >= 0) { 
                        if (comm.id < authors.size())
                            cn.ju(authors.get(comm.id));
                        else
                            cn.ju("");
                    } else
                        cn.ju("");
                    sh.a(comm.row-1, comm.column-1, cn);
                    n sheet = sh.bSg();
                    sheet.G(sheet.a(cn));
                    
                }
            }
        }
    }
    
}
