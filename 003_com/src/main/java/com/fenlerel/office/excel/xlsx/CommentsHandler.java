/*
 * Reads one comments part and attaches its comments to a sheet object. The value in state (0
 * outside, 1 in commentList, 2 in comment, 3 in r, 4 in text, 5 in authors) moves forward in
 * checkStartTag on start tags and in validateEndTag on end tags. Each comment element creates a
 * CellValue from its ref and authorId attributes; the text gathered inside it is stored when text
 * closes, and the value is kept when comment closes. Author names are collected in document order,
 * so an authorId indexes authors. applyComments hands the results to a sheet and must run after
 * parsing.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.p;
import org.xml.sax.Attributes;

public class  CommentsHandler  extends BaseSaxHandler {
	/**
	 * Null until the first comment is committed, so applyComments does nothing for a part without
	 * comments.
	 */
	protected  ArrayList<CellValue> comments;
	protected  ArrayList<String>  authors;
	protected  int state;
	protected  String commentsPath;
	protected  CellValue currentComment;

	/**
	 * path names the zip entry that canParse opens.
	 */
	public CommentsHandler(String  path) {
		super();
		authors =  new ArrayList<String>();
		commentsPath = path;
		comments = null;
		state = 0;
		currentComment = null;
	}

	/* @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#canParse() */
	@Override
	protected boolean canParse() {
		boolean bRes = false;
		// Succeeds only when a stream is set and the entry at commentsPath can be opened.
		if (null!=stream && null!=commentsPath) {
			bRes = stream.openEntry(commentsPath);
		}
		return bRes;
	}

	/**
	 * A comment whose ref was missing or invalid has no CellValue and is skipped here.
	 */
	protected void commitComment() {
		if (null!=currentComment) {
			if (null==comments) {
				comments = new  ArrayList<CellValue>();
			}
			comments.add(currentComment);
		}
	}

	/* @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#validateEndTag(java.lang.String, java.lang.String) */
	@Override
	protected boolean validateEndTag(String namespace,  String tagName) {
		final int stateTextRun  = 3;
		final int stateTextNode = 4;
		final int stateComment = 2;
		final int stateCommentList = 1;
		final int stateAuthors  = 5;

		boolean bRes = true;
		// End tags are dispatched by state; in state 0 every end tag is accepted with no change.
		if (stateTextRun==state) {
			bRes = endRun(namespace, tagName);
		} else if (stateTextNode==state) {
			bRes = endText(namespace, tagName);
		} else if (stateComment==state) {
			bRes = endComment(namespace, tagName);
		} else if (stateCommentList==state) {
			bRes = endCommentList(namespace, tagName);
		} else if (stateAuthors==state) {
			bRes = endAuthors(namespace, tagName);
		}
		return bRes;
	}

	protected boolean handleCommentList(String  namespace,  String tagName,  Attributes atts) {
		final  String commentTagName = "comment";
		if  (tagName.compareTo(commentTagName)==0) {
			// The comment's attributes are read now, because SAX supplies them only with the start
			// tag.
			state = 2;
			readCommentRef(atts);
		}
		return true;
	}

	protected boolean handleAuthors(String  namespace,  String tagName,  Attributes atts) {
		final String  authorTagName = "author";
		if  (tagName.compareTo(authorTagName)==0) {
			// Text is gathered for each author element; endAuthors stores it and clears it.
			readingText = true;
		}
		return true;
	}

	protected boolean handleCommentStart(String  namespace,  String tagName,  Attributes atts) {
		final String textTagName = "text";
		if  (tagName.compareTo(textTagName)==0) {
			state = 4;
		}
		return true;
	}

	/**
	 * In state 4, r starts a run (state 3), while a direct t switches gathering on, so text from
	 * runs and plain text both accumulate in text.
	 */
	protected boolean handleText(String  namespace,  String tagName,  Attributes atts) {
		final String runTagName = "r";
		if  (tagName.compareTo(runTagName)==0) {
			state = 3;
		} else if  (tagName.compareTo("t")==0) {
			readingText = true;
		}
		return true;
	}

	protected boolean handleTextNode(String  namespace,  String tagName,  Attributes atts) {
		final String textNodeTagName = "t";
		if  (tagName.compareTo(textNodeTagName)==0) {
			readingText = true;
		}
		return true;
	}

	/* @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#checkStartTag(java.lang.String, java.lang.String, org.xml.sax.Attributes) */
	@Override
	protected boolean checkStartTag(String  namespace,  String tagName,  Attributes atts) {
		final int stateTextRun  = 3;
		final int stateTextNode = 4;
		final int stateComment = 2;
		final int stateCommentList = 1;
		final int stateAuthors  = 5;
		final  String commentListTagName = "commentList";
		final  String authorListTagName = "authors";

		boolean bRes = true;
		// Inner states are tested first, so commentList and authors are recognised only from state
		// 0.
		if (stateTextRun==state) {
			bRes = handleTextNode(namespace, tagName, atts);
		} else if (stateTextNode==state) {
			bRes = handleText(namespace, tagName, atts);
		} else if (stateComment==state) {
			bRes = handleCommentStart(namespace, tagName, atts);
		} else if (stateCommentList==state) {
			bRes = handleCommentList(namespace, tagName, atts);
		} else if (stateAuthors==state) {
			bRes = handleAuthors(namespace, tagName, atts);
		} else if (commentListTagName.compareTo(tagName)==0) {
			state = stateCommentList;
		} else if (authorListTagName.compareTo(tagName)==0) {
			state = stateAuthors;
		}
		return bRes;
	}

	protected boolean endCommentList(String  namespace,  String tagName) {
		final  String commentListTagName = "commentList";
		if (commentListTagName.compareTo(tagName)==0) {
			state = 0;
		}
		return true;
	}

	protected boolean endComment(String  namespace,  String tagName) {
		final  String commentTagName = "comment";
		if (commentTagName.compareTo(tagName)==0) {
			state = 1;
			commitComment();
		}
		return true;
	}

	/**
	 * Closing text stores all text gathered from its t elements on the current comment, clears it,
	 * and returns to state 2; closing t only stops gathering, so several t elements are joined.
	 */
	protected boolean endText(String  namespace,  String tagName) {
		final  String commentTagName = "text";
		if (commentTagName.compareTo(tagName)==0) {
			state = 2;
			if (null!=currentComment) {
				currentComment.setText(text);
			}
			clearText();
		} else if (tagName.compareTo("t")==0) {
			readingText = false;
		}
		return true;
	}

	/**
	 * Closing r returns to state 4; a closing t inside the run only stops gathering.
	 */
	protected boolean endRun(String  namespace,  String tagName) {
		final  String runTagName = "r";
		final  String textTagName = "t";
		if (runTagName.compareTo(tagName)==0) {
			state = 4;
		} else {
			if (textTagName.compareTo(tagName)==0) {
				readingText = false;
			}
		}
		return true;
	}

	protected boolean endAuthors(String  namespace,  String tagName) {
		final  String authorTagName = "author";
		final  String authorListTagName = "authors";
		// Each author's text is added in order, and text is reset for the next author.
		if (tagName.compareTo(authorTagName)==0) {
			if (null!=text) {
				authors.add(text);
			}
			readingText = false;
			text = null;
		} else {
			if (tagName.compareTo(authorListTagName)==0) {
				state = 0;
				readingText = false;
				text = null;
			}
		}
		return true;
	}

	/**
	 * For each committed comment with text, builds a p from the text and picks an author name.
	 * column holds the authorId from readCommentRef and indexes authors; the name is empty when
	 * the index is negative or out of range. Example: authorId 1 with authors [A, B] picks B, and
	 * authorId 5 picks "". row and style hold the ref's top and left, each lowered by one before
	 * they are passed to the sheet.
	 */
	public void applyComments(aj sheet) {
		if (null!=sheet && null!=comments) {
			int size = comments.size();
			for (int commentIndex=0; commentIndex<size; commentIndex++) {
				CellValue comment = comments.get(commentIndex);
				if (null!=comment && null!=comment.text) {
					p cellComment = new p(comment.text);
					if (comment.column>=0) {
						if (comment.column<authors.size()) {
							cellComment.mo(authors.get(comment.column));
						} else {
							cellComment.mo("");
						}
					} else {
						cellComment.mo("");
					}
					sheet.a(comment.row-1, comment.style-1, cellComment);
					org.apache.poi.hssf.a.m model = sheet.blU();
					model.B(model.a(cellComment));
				}
			}
		}
	}

	/**
	 * currentComment is reset first, so a comment with a missing or invalid ref gets no CellValue
	 * and its text is discarded in endText. The ref's left goes into style and its top into row. A
	 * non-numeric authorId throws out of the SAX callback, and the parse then fails.
	 */
	protected void readCommentRef(Attributes atts) {
		currentComment = null;
		final int commentRefIndex = atts.getIndex("ref");
		if (-1!=commentRefIndex) {
			String refStr = atts.getValue(commentRefIndex);
			if (null!=refStr) {
				CellReference commentRef = new CellReference(refStr);
				if (commentRef.valid) {
					currentComment = new CellValue();
					currentComment.setStyle(commentRef.left);
					currentComment.setRow(commentRef.top);
				}
			}
		}

		if (null!=currentComment) {
			final int commentAuthorIndex = atts.getIndex("authorId");
			if (-1!=commentAuthorIndex) {
				String authorIdStr = atts.getValue(commentAuthorIndex);
				if (null!=authorIdStr) {
					currentComment.column = Integer.parseInt(authorIdStr);
				}
			}
		}
	}
}
