/*
 * Finds the on-screen position of one text offset, cursorPos, as runs are laid out. getAdvance,
 * placeCursorInText and placeAt each test a run against the cursor. The first hit writes the x
 * coordinate, text offset and redraw flag into the attached state and passes it to
 * layout.applyState. After that the done flag makes getAdvance return 0 and the other hooks do
 * nothing, and endFrame returns false. bind must run first to attach the state and set the target
 * offset.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.CharProperties;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.JustifyPoint;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.RunState;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;

public class CursorPositionBox extends BaseBoxMaster
{
	protected int cursorPos;

	public CursorPositionBox ( BoxDrawer layout )
	{
		super ( layout );
	}

	public void bind ( LayoutState state, int cursorPos )
	{
		super.attach ( state );
		this.cursorPos = cursorPos;
	}

	@Override
	protected boolean isHit ( RunState runState, LayoutBox box, float x, int charOffset, int textOffset, int length, int ascent, int descent )
	{
		// Both ends are inclusive, so an offset just past the run's last character counts here.
		// getAdvance instead uses a half-open range plus a special end case.
		return textOffset <= cursorPos && cursorPos <= textOffset + length;
	}

	@Override
	public float getAdvance ( RunState runState, LayoutBox box, float x, int charOffset, int textOffset, int length, boolean shrink )
	{
		float advance;

		if (done)
			return 0;

		if (!inside)
			return 0;

		CharProperties runInfo = layout.currentRun;

		boolean hit = textOffset <= cursorPos && cursorPos < textOffset + length;
		boolean atEnd = false;

		// An offset exactly at the run's end only counts when the state is selected and the run
		// ends both the line and here. The cursor then goes after the run's advance instead of at
		// a character.
		if (cursorPos == textOffset + length && state.isSelected () && runState.endsLine && runState.endsHere)
			hit = atEnd = true;

		if (runInfo.runIndex >= 0)
		{
			// In comment mode a run whose properties have nonzero flags takes no width.
			if (layout._wordDocument.getRunProperties(runInfo.runIndex).getFlags() != 0 && layout.inCommentMode)
				advance = 0;
			else
				advance = layout.getImageWidthAt(runInfo.runIndex);

			if (hit)
			{
				done = true;
				state._textPos = textOffset;
				state.startIndex = runInfo.runIndex;
				state.endIndex = textOffset;
				if (atEnd)
				{
					// Steps over the whole run, leftward when the run is reversed. For example, x
					// 100 with advance 30 gives 130, or 70 if reversed.
					x += runInfo.reversed ? -advance : advance;
					state._textPos += length;
				}
				// Adding 0.5 before the int cast rounds to nearest for non-negative x, so 129.6
				// becomes 130.
				state._x = (int) (x + 0.5);
				state.needsRedraw = true;
				layout.applyState (state, box);
			}
		}
		else if (runInfo.imageIndex >= 0)
		{
			advance = layout.getImageWidth ();
			if (hit)
			{
				done = true;
				state._textPos = textOffset;
				if (atEnd)
				{
					x += runInfo.reversed ? -advance : advance;
					state._textPos += length;
				}
				state._x = (int) (x + 0.5);
				state.needsRedraw = true;
				layout.applyState (state, box);
			}
		}
		else
		{
			if (shrink)
			{
				JustifyPoint point = layout.justifier.getJustifyPoint ();
				advance = layout.measureJustified ( point, box, x, charOffset, textOffset, runState );
				if (hit)
				{
					done = true;
					state._textPos = textOffset;
					if (atEnd)
					{
						x += runInfo.reversed ? -advance : advance;
						state._textPos += length;
					}
					state._x = (int) (x + 0.5);
					state.needsRedraw = true;
					layout.applyState (state, box);
				}
			}
			else
				advance = layout.measureSpan ( box, x, charOffset, textOffset, length, runState );
		}

		// done can only be true here if it was set in this call, since the method returns early
		// when it was already set.
		if (done)
		{
			state.reversed = runInfo.reversed;
			atStart = runState.startsHere;
			this.atEnd = runState.endsRun;
		}

		return advance;
	}

	@Override
	public void placeCursorInText ( RunState runState, LayoutBox box, float x, float y, int textOffset, int length, CharSequence text, float[] charWidths, float advance )
	{
		boolean hit = textOffset <= cursorPos && cursorPos < textOffset + length;
		boolean atEnd = false;

		if (cursorPos == textOffset + length && state.isSelected () && runState.endsLine && runState.endsHere)
			hit = atEnd = true;

		if (hit)
		{
			float width = 0;
			int hitPos = 0;
			if (!atEnd)
			{
				int cursorPosInRun = cursorPos - textOffset;
				// charWidths holds a cluster's width at its first index and near-zero widths after
				// it. The loop adds whole clusters until it reaches the one that contains the
				// cursor. For example, with widths [5,0,0,4] and the cursor at 2, the cluster 0..3
				// holds it.
				while (hitPos <= cursorPosInRun)
				{
					// Zero-width entries belong to the cluster started by the preceding character
					int nextBreakPos = hitPos + 1;
					while (nextBreakPos < length && charWidths[nextBreakPos] < 0.000001f)
						nextBreakPos += 1;
					if (cursorPosInRun < nextBreakPos)
					{
						int charCount = nextBreakPos - hitPos;

						// A single char or one surrogate pair is not split. The cursor snaps to
						// its start, using the width summed so far.
						if (charCount <= 2 && (charCount != 2 || Character.isHighSurrogate(text.charAt(hitPos))))
						{
							done = true;
							break;
						}

						// Measure the cluster character by character to find the cursor inside it
						float prevCharWidth = 0;
						int k = 0;
						// Measures growing prefixes of the cluster. For a three-char cluster at
						// hitPos 2 with the cursor at 3: k=0 measures char 2 only, then k=1 passes
						// the cursor. So hitPos becomes 3 and width gains char 2's width.
						while (k < charCount)
						{
							int cnt = Character.isHighSurrogate(text.charAt(hitPos + k)) ? 2 : 1;
							float lastWidth = layout.canvasWrapper.getTextPaint().measureText(text, hitPos, hitPos + k + cnt);
							if (hitPos + k + cnt > cursorPosInRun) {
								hitPos += k;
								width += prevCharWidth;
								done = true;
								break;
							}
							k += cnt;
							prevCharWidth = lastWidth;
						}
						break;
					}
					width += charWidths[hitPos];
					hitPos = nextBreakPos;
				}
			}
			else
			{
				done = true;
				// The cursor goes after the whole run, so width is the run's full advance.
				hitPos = length;
				width = advance;
			}
			if (done)
			{
				// Reversed runs grow leftward from x.
				if (layout.currentRun.reversed)
					width = -width;

				state._x = (int) (width + x + 0.5f);
				state._textPos = hitPos + textOffset;
				state.needsRedraw = true;
				layout.applyState (state, box);
			}
		}
	}

	@Override
	public void placeAt ( RunState runState, LayoutBox box, float x, int charOffset, int textOffset )
	{
		// Delegates only on an exact offset match before anything was hit.
		if (!done && textOffset == cursorPos)
			super.placeAt ( runState, box, x, charOffset, textOffset );

		if (done)
			state.needsRedraw = true;
	}

	@Override
	public void onStart ( RunState runState )
	{
	}

	@Override
	public void onEnd ( RunState runState )
	{
	}

	@Override
	public boolean canSplitAt ( RunState runState, int charOffset, int textOffset )
	{
		return true;
	}

	@Override
	protected boolean isInRange ( RunState runState, int textOffset, LayoutElement element )
	{
		return true;
	}

	@Override
	public boolean endFrame ( RunState runState, LayoutBox box, int minTextOffset, int maxTextOffset, int advance )
	{
		super.endFrame (runState, box, minTextOffset, maxTextOffset, advance );
		// Returns false once the cursor has been placed and true until then.
		return  !done;
	}

	@Override
	public void reduceWidth ( RunState runState, int advance, int end )
	{
		runState.width -= end;
	}
}
