/*
 * Builds styled text for a range of document characters by walking its runs with RunCursor and
 * copying their text, plus list labels placed before numbered runs, into a SpannableStringBuilder.
 * Shared providers, one per formatting property, see each run boundary, and when a property's
 * value changes the ended span is set over the text it covered. The model and the class stay
 * locked for the whole pass because the providers keep state between calls.
 */
package com.fenlerel.office.word.spans;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentIterator;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;
import com.fenlerel.office.word.text.ListLabelFormatter;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxesModel;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.ListLevelInfo;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;

import java.lang.ref.WeakReference;
import java.util.List;

public final class SpannedTextBuilder
{
	/**
	 * Providers are held weakly, so they may be collected and rebuilt. updateSpan resets their
	 * state at the start of every pass in any case.
	 */
	private static WeakReference<SpanProvider2[]> providerCache = new WeakReference<SpanProvider2[]>(null);

	/**
	 * Returns null for an empty range. Span offsets are positions in the built text, which differ
	 * from document positions once list labels are inserted or characters deleted.
	 */
	public static CharSequence buildSpannedText(
			DocumentBoxesModel boxMaster, 
			int start, /* INCLUSIVE */ 
			int end) /* EXCLUSIVE */
	{
		// The locks cover the whole pass; the class lock also guards the shared providers' state.
		synchronized (boxMaster)
		{
		synchronized (SpannedTextBuilder.class)
		{
			assert 0 <= start && start <= end;
			if (start == end)
				return null;
			
			RunCursor cursor = new RunCursor(boxMaster, start, end);
		
			if (!cursor.hasNext())
				return null;
		
			SpanProvider2[] providers = getProviders();


			/* initialize the providers at the beginning of the text */ 
			for (int i = 0; i < providers.length; i++)
				providers[i].updateSpan(
						cursor.getCurrentRun(),
						cursor.getCurrentRunProperties(),
						cursor.getCurrentParagraphProperties(),
						0);

			SpannableStringBuilder result = new SpannableStringBuilder();

			// While runs remain, the buffer ends with the first character of the current run, so
			// its length minus one is where that run starts.
			result.append(cursor.currentChar());

			IntRef argStart = new IntRef();

			do
			{
				boolean hasParCustomSpans = cursor.getCurrentRunProperties().hasCustomSpanProperties();

				cursor.advance();

				// Appends the rest of the run just left, then the next run's first character,
				// which keeps the rule above.
				cursor.appendTo(result);
				if (cursor.hasNext())
					result.append(cursor.currentChar()); 

				/* Such a run gets no spans; its last character is removed instead. */
				if (hasParCustomSpans)
				{
					// The character removed is the last one of the finished run; the index steps
					// back over the next run's first character when one was appended. The continue
					// skips the providers, so their open spans extend over this run.
					int p = result.length() - 1;
					if (cursor.hasNext())
						--p;
					result.delete(p, p + 1);
					continue;
				}

				for (int i = 0; i < providers.length; i++)
				{
					// newLength is the span end: one less than the buffer length while the next
					// run's first character sits at the end, or the full length after the last
					// run, where getCachedSpan closes each open span.
					int newLength = result.length();

					Object newSpan;
					
					/* End (if any) */
					if (cursor.hasNext())
					{
						// For example, a buffer "abcX" with X starting the new run gives newLength
						// 3, which ends the old span and starts the new one.
						--newLength;
						newSpan = providers[i].applySpan(cursor.getCurrentRun(),
								cursor.getCurrentRunProperties(),
								cursor.getCurrentParagraphProperties(),
								newLength,
								argStart);
					}
					else
						newSpan = providers[i].getCachedSpan(boxMaster.getDocument(), argStart);
					
					if (newSpan != null)
					{
						int spanFlags = providers[i].getSpanFlags();
						
						/* a trailing line break is left out of exclusive-inclusive spans */
						if (result.charAt(newLength - 1) == '\n' && spanFlags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
							--newLength;
						
						result.setSpan(newSpan, argStart._value, newLength, spanFlags);
					}
				}
			}
			while (cursor.hasNext());

			return result;
		}
		}
	}

	/**
	 * Nine providers, one per property; their order fixes the order in which spans are set at each
	 * boundary.
	 */
	private static SpanProvider2[] createProviders()
	{
		SpanProvider2[] providers = new SpanProvider2[9];
		providers[0] = new StyleSpanProvider();
		providers[1] = new ForegroundColorSpanProvider();
		providers[2] = new HighlightSpanProvider();
		providers[3] = new UnderlineSpanProvider();
		providers[4] = new StrikethroughSpanProvider();
		providers[5] = new ScriptSpanProvider();
		providers[6] = new AbsoluteSizeSpanProvider();
		providers[7] = new TypefaceSpanProvider();
		providers[8] = new HyperlinkSpanProvider();
		return providers;
	}

	private static SpanProvider2[] getProviders()
	{
		SpanProvider2[] providers = providerCache.get();
		if (providers == null)
		{
			providers = createProviders();
			providerCache = new WeakReference<SpanProvider2[]>(providers);
		}
		return providers;
	}

	/**
	 * Iterates the runs of the document intersecting a given interval.
	 */
	private final static class RunCursor
	{
		/**
		 * Positions a document iterator at start and fetches the range's text once. If the first
		 * run begins exactly here and has numbering, its list label is served first, with the
		 * run's list-level properties and no paragraph properties.
		 */
		public RunCursor(DocumentBoxesModel boxMaster, int start, int end)
		{
			assert 0 <= start && start <= end;

			if (end == start)
			{
				hasRemaining = false;
				return;
			}
			else
				hasRemaining = true;

			this.start = start;
			this.end = end;
			this.boxMaster = boxMaster;
			this.document = boxMaster.getDocument();
			text = document.getText(start, end - start);
			docIterator = new DocumentIterator(document);
			docIterator.moveTo(start);
			
			position = start;
			previousPosition = start;

			currentRun = docIterator.getCurrentRun();
			// run list label to print before the text run
			listLabel = hasListLabel() ? getListLabel(this.boxMaster, currentRun) : null;
			if (listLabel == null)
			{
				runProperties = docIterator.getRunProperties();
				paragraphProperties = docIterator;
			}
			else
			{
				runProperties = currentRun.getListLevels();
				// Null paragraph properties make the link lookup return null for the label.
				paragraphProperties = null;
			}
			pendingLabel = null;
		}
		
		/**
		 * Find list label for node when iterator is at text run with list
		 * numbering.
		 */
		protected static CharSequence getListLabel(DocumentBoxesModel model, 
				ParagraphPropertiesReader run)
		{
			String listLabel = null;
			// The label comes from the last node iterator at the run's start, when its next node
			// has kind 0 and carries list level data.
			List<NodeIterator> iters = model.getNodeIterators(run.getStartIndex(), null);
			if (iters != null 
					&& (iters.size() >= 1))
			{
				NodeIterator iterator = iters.get(iters.size() - 1);
				if (iterator != null)
				{
					if (iterator.hasNext())
					{
						LayoutNode node = iterator.peek();
						if (node.getKind() == 0)
						{
							ListLevelInfo listLevelInfo = ((SimpleLayoutNode)node).getLevelData();
							if (listLevelInfo != null)
							{
								listLabel = ListLabelFormatter.formatLabel(model.getDocument()
											.getWordDocument(), 
										listLevelInfo, run);
								if (listLabel != null && listLabel.length() > 0)
								{
									// A suffix of 0 appends a tab and 1 a space; other values add
									// nothing. An empty formatted label becomes null, so no label
									// is shown.
									switch (run.getListLevels().getListSuffix())
									{
									case 0:
										listLabel += "\t";
										break;
									case 1:
										listLabel += " ";
										break;
									default:
										break;
									}
								}
								else
								{
									listLabel = null;
								}
							}
						}
					}
				}
			}
			return listLabel;
		}

		private boolean hasListLabel()
		{
			return isAtRunStart() && hasNumbering();
		}

		public char currentChar()
		{
			assert hasRemaining;
			// While a label is current, its first character is returned instead of the run's first
			// character.
			return listLabel == null
					? text.charAt(position - start) 
					: listLabel.charAt(0);
		}

		public ParagraphPropertiesReader getCurrentRun()
		{
			return currentRun;
		}
		
		public RunPropertiesBase getCurrentRunProperties()
		{
			return runProperties;
		}

		public ElementCollection getCurrentParagraphProperties()
		{
			return paragraphProperties;
		}

		/**
		 * Appends everything after the character already emitted: either the rest of the previous
		 * run up to position, or the rest of a label just left.
		 */
		public void appendTo(Editable target)
		{
			if (pendingLabel == null)
				target.append(text, previousPosition + 1 - start, position - start);
			else
				target.append(pendingLabel, 1, pendingLabel.length());
		}
		
		public boolean hasNext()
		{
			return hasRemaining;
		}
		
		public void advance()
		{
			assert hasRemaining;

			// Leaving a label does not move the iterator. The same run is served next with its own
			// properties, and the label becomes pending so appendTo can finish it.
			if (listLabel != null)
			{
				runProperties = docIterator.getRunProperties();
				paragraphProperties = docIterator;
				pendingLabel = listLabel;
				listLabel = null;
			}
			else
			{
				docIterator.next();
				previousPosition = position;
				position = docIterator.getPosition();
				// Past the end, position is clamped to end so that appendTo copies only text
				// inside the range.
				hasRemaining = position < end;
				if (hasRemaining)
				{
					currentRun = docIterator.getCurrentRun();
					// run list label to print before the text run
					listLabel = hasListLabel() ? getListLabel(boxMaster, currentRun) : null;
					if (listLabel == null)
					{
						runProperties = docIterator.getRunProperties();
						paragraphProperties = docIterator;
					}
					else
					{
						runProperties = currentRun.getListLevels();
						paragraphProperties = null;
					}
				}
				else
					position = end;
				pendingLabel = null;
			}
		}

		private boolean isAtRunStart()
		{
			// Labels are produced only when the cursor sits on a run's first character, so a range
			// starting mid-run gets none.
			return position == currentRun.getStartIndex();
		}

		private boolean hasNumbering()
		{
			return currentRun.getListId() >= 0;
		}

		private CharSequence text;
		private DocumentIterator docIterator;
		private DocumentBoxesModel boxMaster;
		private ParagraphPropertiesReader currentRun;
		private RunPropertiesBase runProperties;
		private ElementCollection paragraphProperties;
		private CharSequence listLabel;
		private CharSequence pendingLabel;
		private int position;
		private int previousPosition;
		private int start;
		private int end;

		private boolean hasRemaining;
		private ElementRangeSink document;
	}
}
