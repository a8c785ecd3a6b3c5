/*
 * Converts a character range of the document model into a SpannableStringBuilder that carries
 * Android style spans. RunCursor walks the range one run at a time through a TextPositionTracker.
 * When a list paragraph starts, it first yields an extra run holding the formatted list label.
 * build appends the characters as the cursor moves and asks each FontRunList builder at every
 * boundary whether its value changed. When one has, build attaches that builder's span from the
 * recorded start to the current position.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.TextPositionTracker;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxesModel;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.ListInfo;

import java.lang.ref.WeakReference;
import java.util.List;

public final class FormattedTextBuilder {
	
	/**
	 * Iterates over the runs of [start, end). pos is the first text position of the current run,
	 * prevPos is that of the previous run, and spanText holds the pending list label while the
	 * current run is a label. Callers take one character per run from currentChar and the rest of
	 * that run from appendTo after advance.
	 */
	private static final class RunCursor {
		
		public RunCursor(DocumentBoxesModel model, int start, int end) {
			assert start >= 0;
			assert start <= end;
			
			// For an empty range every other field stays unset, so only hasNext may be called.
			if (end == start) {
				hasMore = false;
			} else {
				hasMore = true;
				
				this.rangeStart = start;
				this.rangeEnd = end;
				
				this.model = model;
				this.document = model.getTextDocument();
				// The whole range is copied once, and positions are mapped into it by subtracting
				// rangeStart.
				this.text = document.getText(start, end - start);
				
				this.cursor = new TextPositionTracker(document);
				this.cursor.setTextPos(start);
				
				this.pos = start;
				this.prevPos = start;
				
				this.resolver = cursor.getParagraphPropertiesResolver();
				// A run becomes a label run only at the first position of a paragraph with a list
				// id of 0 or more. Even then, a null label from findListLabel makes it an ordinary
				// text run.
				this.spanText = isSpecialRun() ? findListLabel(model, resolver) : null;
				
				if (spanText == null) {
					this.elementCursor = cursor.getSpanPropertiesCursor();
					this.reader = cursor;
				} else {
					// While the label is current, properties come from the list info and no reader
					// is supplied.
					this.elementCursor = resolver.getListInfo();
					this.reader = null;
				}
				
				this.lastSpanText = null;
			}
		}
		
		private boolean isSpecialRun() {
			return atRangeStart() && hasListId();
		}

		private boolean atRangeStart() {
			return pos == resolver.getRangeStart();
		}

		private boolean hasListId() {
			return resolver.getListId() >= 0;
		}

		public boolean hasNext() {
			return hasMore;
		}
		
		public void advance() {
			assert hasMore;
			
			// Leaving a label run does not move in the text, because the same position becomes an
			// ordinary run. lastSpanText keeps the label so appendTo can emit the characters after
			// its first one.
			if (spanText != null) {
				this.elementCursor = cursor.getSpanPropertiesCursor();
				this.reader = cursor;
				
				this.lastSpanText = spanText;
				this.spanText = null;
			} else {
				// After refresh, the tracker's text position is taken as the start of the next
				// run.
				cursor.refresh();				
				
				this.prevPos = pos;
				this.pos = cursor.getTextPos();
				this.hasMore = pos < rangeEnd;
				
				if (hasMore) {
					this.resolver = cursor.getParagraphPropertiesResolver();
					this.spanText = isSpecialRun() ? findListLabel(model, resolver) : null;
					
					if (spanText == null) {
						this.elementCursor = cursor.getSpanPropertiesCursor();
						this.reader = cursor;
					} else {
						this.elementCursor = resolver.getListInfo();
						this.reader = null;
					}
				} else {
					// Clamping to rangeEnd keeps appendTo from copying past the end of the copied
					// text.
					pos = rangeEnd;
				}
				
				this.lastSpanText = null;
			}
		}
		
		/**
		 * Finds the layout element at the paragraph start. A label is produced only when the path
		 * exists, the last iterator has an element, that element has kind 0 and carries list info,
		 * and the formatter returns non-empty text. If any of these checks fails, the result is
		 * null.
		 */
		protected static CharSequence findListLabel(
				DocumentBoxesModel model,
				ParagraphPropertiesResolver resolver) {
			String span;
			
			List<LayoutIterator> path = model.getPathToOffset(resolver.getRangeStart(), null);
			if (path == null) {
				span = null;
			} else {
				int pathSize = path.size();
				if (pathSize < 1) {
					span = null;
				} else {
					LayoutIterator lastIterator = path.get(pathSize - 1);
					if ((lastIterator == null) || (!lastIterator.hasNext())) {
						span = null;
					} else {
						LayoutElement last = lastIterator.peek();
						if (last.getKind() != 0) {
							span = null;
						} else {
							ListInfo listInfo = ((LayoutBox)last).getListInfo();
							if (listInfo == null) {
								span = null;
							} else {
								String text = ListNumberFormatter.formatLabel(
										model.getTextDocument().getWordDocument(),
										listInfo, 
										resolver);
								if ((text == null) || (text.length() <= 0)) {
									span = null;
								} else {
									switch (resolver.getListInfo().getSuffixType()) {
									case 0: // tab 
										span = text + "\t";
										break;
									case 1: // blank 
										span = text + " ";
										break;
									default: // nothing
										span = text;
										break;
									}
								}
							}
						}
					}
				}
			}
			
			return span;
		}
		
		public char currentChar() {
			assert hasMore;
			return (spanText == null) ?
					// the actual character
					text.charAt(pos - rangeStart) :
					// first character from list number
					spanText.charAt(0);
		}
		
		/**
		 * For example, with rangeStart 10, prevPos 10 and pos 14, the character at 10 was already
		 * appended, so text indexes 1 to 3 (positions 11 to 13) are added here.
		 */
		public void appendTo(Editable builder) {
			if (lastSpanText == null)
				// append one or more characters from ordinary text
				builder.append(text, (prevPos + 1) - rangeStart, pos - rangeStart);
			else
				// append everything, except for first (already appended) character of list number
				builder.append(lastSpanText, 1, lastSpanText.length());
		}

		public ParagraphPropertiesResolver getResolver() {
			return resolver;
		}
		public ElementPropertiesCursorBase getCursor() {
			return elementCursor;
		}
		public PropertiesReader getReader() {
			return reader;
		}

		private int rangeStart;
		private int rangeEnd;
		
		private boolean hasMore;
		private DocumentBoxesModel model;
		private DocumentModelCore document;
		private CharSequence text;
		private TextPositionTracker cursor;
		
		private int prevPos;
		private int pos;
		
		/**
		 * This is non-null only right after advancing out of a label run.
		 */
		private CharSequence lastSpanText;
		
		private ParagraphPropertiesResolver resolver;
		private ElementPropertiesCursorBase elementCursor;
		private PropertiesReader reader;
		private CharSequence spanText;
	}
	
	/**
	 * Returns null for an empty range. The start and end preconditions are checked only by
	 * assertions.
	 */
	public static CharSequence build(DocumentBoxesModel model, int start, int end) {
		SpannableStringBuilder ssb;
		
		// The model's monitor is held for the whole walk, which blocks other code that
		// synchronizes on the same model until the string is built.
		synchronized (model) {
			assert start >= 0;
			assert start <= end;
			
			if (start == end) {
				ssb = null;
			} else {
				RunCursor cursor = new RunCursor(model, start, end);
				if (!cursor.hasNext()) {
					ssb = null;
				} else {
					// The builders keep per-walk state, so each build gets its own. apply resets
					// each one, with the first run starting at 0.
					FontRunList[] builders = createSpanBuilders();
					
					// initialize builders
					for (FontRunList b : builders)
						b.apply(cursor.getResolver(), cursor.getCursor(), cursor.getReader(), 0);
					
					// create string and add spans
					ssb = new SpannableStringBuilder();
					// Each loop iteration expects the first character of the current run to be in
					// ssb already.
					ssb.append(cursor.currentChar());
					// The applyChange and restoreSpan calls fill this with the start of the span
					// they return.
					IntRef spanStart = new IntRef();
					do {
						// This is read before advance, so it describes the run being left. When it
						// is set, the builders are not told about this boundary and keep their
						// current run.
						boolean specialRun = cursor.getCursor().needsSpecialHandling();
						
						// advance to next position
						cursor.advance();
						
						// append source text
						cursor.appendTo(ssb);
						
						// append char at new pos, if there are two, discard first and keep the second
						if (cursor.hasNext())
							ssb.append(cursor.currentChar());
						
						if (specialRun) {
							// compute position of first character to drop:
							// if we advanced to last char of next run,
							// it is the last char of the last appended
							int droppedCharPos = ssb.length() - 1;
							// if we advanced within the same run (next char is still available),
							// we must drop the previous char
							if (cursor.hasNext())
								droppedCharPos--;
							// drop last char
							ssb.delete(droppedCharPos, droppedCharPos + 1);
						} else {							
							// add spans where they begin or end 
							for (FontRunList b : builders) {
								// The position where the next run begins in ssb, which is also
								// where the finished span ends.
								int newTextPos = ssb.length();
								Object span;
								
								if (cursor.hasNext()) {
									// the last appended char belongs to the next run
									newTextPos--;
									// The builder sees the new run's properties, and the new run
									// begins at index newTextPos in ssb.
									span = b.applyChange(cursor.getResolver(), cursor.getCursor(), cursor.getReader(), newTextPos, spanStart);
								} else {
									// At the end of the range each builder closes its open run at
									// ssb.length().
									span = b.restoreSpan(model.getTextDocument(), spanStart);
								}
	
								if (span != null) {
									int flags = b.getSpanFlags();
									int textPos;
									// For example, for "ab\nc" with a boundary before 'c',
									// newTextPos is 3 and index 2 holds '\n', so with
									// SPAN_EXCLUSIVE_INCLUSIVE the span ends at 2.
									if ((ssb.charAt(newTextPos - 1) == '\n') && (flags == Spannable.SPAN_EXCLUSIVE_INCLUSIVE))
										// do not span \n
										textPos = newTextPos - 1; 
									else 
										textPos = newTextPos;
									// spanStart was set by the applyChange or restoreSpan call
									// just above for this same builder.
									ssb.setSpan(span, spanStart._value, textPos, flags);
								}
							}
						}
					} while (cursor.hasNext());					
				}
			}
		}
		
		return ssb;
	}
	
	private static WeakReference<FontRunList[]> cachedSpanBuilders = new WeakReference<FontRunList[]>(null);
	
	private static FontRunList[] getSpanBuilders() {
		FontRunList[] spanBuilders = cachedSpanBuilders.get();
		if (spanBuilders == null) {
			spanBuilders = createSpanBuilders();
			cachedSpanBuilders = new WeakReference<FontRunList[]>(spanBuilders);
		}
		return spanBuilders;
	}

	/**
	 * Each call returns new builders, and spans are attached in this order at each boundary.
	 */
	private static FontRunList[] createSpanBuilders() {
		return new FontRunList[] {
			new StyleSpanBuilder(),
			new ForegroundColorSpanBuilder(),
			new HighlightSpanBuilder(),
			new UnderlineSpanBuilder(),
			new StrikethroughSpanBuilder(),
			new ScriptSpanBuilder(),
			new AbsoluteSizeSpanBuilder(),
			new TypefaceSpanBuilder(),
			new HyperlinkSpanBuilder()
		};
	}

}
