/*
 * A one-row on-screen number keypad that turns touches into key events for an ExcelViewer.
 * initKeys builds the key table, and updateTextSizes and createGradients derive sizes from the
 * view height; they run at init and on every size change. onTouchEvent records one PressedKey per
 * pointer. A release on the same key sends its primary code. A key held past longPressDelay is
 * picked up by a 90 ms timer task, which fires the alternate code once, or repeatedly for special
 * keys and for the delete alternate. Methods that touch pressedKeys are synchronized because the
 * timer runs on its own thread.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NumberKeys extends View
{
	/**
	 * Milliseconds a key must be held before repeatTick treats it as a long press.
	 */
	protected static long longPressDelay = 420;

	/**
	 * One entry per column, left to right; a touch's key index is x / keyWidth.
	 */
	protected KeyInfo[] keys = null;

	protected Paint paint = new Paint();
	protected TextPaint textPaint = new TextPaint();
	protected TextPaint specialTextPaint = new TextPaint();
	protected TextPaint hintTextPaint = new TextPaint();
	protected TextPaint highlightTextPaint = new TextPaint();
	protected LinearGradient normalGradient = null;
	protected LinearGradient specialGradient = null;
	protected Rect drawingRect = new Rect();
	protected Rect keyRect = new Rect();
	protected Rect textBounds = new Rect();
	protected RectF roundRect = new RectF();
	protected int keyHeight = 0;
	protected int keyWidth = 0;
	/**
	 * One entry per pointer holding a key; shared between the UI thread and the timer thread.
	 */
	protected ArrayList<PressedKey> pressedKeys = new ArrayList<PressedKey>();
	/**
	 * Held weakly, so once the viewer is collected getExcelViewer returns null and every send does
	 * nothing.
	 */
	protected WeakReference<ExcelViewer> _excelRef = null;
	protected boolean tenKeyMode = false;
	protected Timer timer = null;

	public NumberKeys(Context context)
	{
		super(context);
		init(context);
	}

	public NumberKeys(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * The gradients are vertical (x1 equals x2) and span the band where drawKeys centers the keys.
	 * keyHeight must be computed first, by updateTextSizes.
	 */
	protected void createGradients()
	{
		getDrawingRect(drawingRect);

		int x1 = drawingRect.left;
		int x2 = drawingRect.left;
		int margin = (drawingRect.height() - keyHeight) / 2;
		int y1 = drawingRect.top + margin;
		int y2 = drawingRect.bottom - margin;
		normalGradient = new LinearGradient(
			x1, y1, x2, y2, 0xFF636363, 0xFF454545, Shader.TileMode.CLAMP);
		specialGradient = new LinearGradient(
			x1, y1, x2, y2, 0xFF333333, 0xFF212121, Shader.TileMode.CLAMP);
	}

	protected void initKeys()
	{
		KeyCharacterMap cm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		final char[] chars = { 'm' };
		KeyEvent[] keyEvets = cm.getEvents(chars);
		if (keyEvets != null)
		{
			for (KeyEvent e : keyEvets)
			{
				System.out.println("keycode : " + e.getKeyCode());
				char tmpChar = (char) e.getUnicodeChar();
				System.out.println("character " + tmpChar);
			}
		}

		// Each KeyInfo pairs a primary digit with an alternate character that a long press sends.
		// Large screens get twelve keys, with Del and Next on keys of their own.
		keys = new KeyInfo[tenKeyMode ? 12 : 10];
		keys[0] = new KeyInfo('1', KeyEvent.KEYCODE_1, '-', KeyEvent.KEYCODE_MINUS);
		keys[1] = new KeyInfo('2', KeyEvent.KEYCODE_2, '+', KeyEvent.KEYCODE_PLUS);

		char sep = '.';

		// The decimal separator comes from the default locale. Any failure keeps '.', and comma
		// locales get ',' as the alternate on key 3.
		try
		{
			NumberFormat nf = NumberFormat.getInstance();
			if (nf instanceof DecimalFormat)
			{
				DecimalFormatSymbols dfs = ((DecimalFormat) nf).getDecimalFormatSymbols();
				if (dfs != null)
				{
					sep = dfs.getDecimalSeparator();
				}
			}
		}
		catch (Throwable e)
		{
		}

		if (sep == ',')
		{
			keys[2] = new KeyInfo('3', KeyEvent.KEYCODE_3, ',', KeyEvent.KEYCODE_COMMA);
		}
		else
		{
			keys[2] = new KeyInfo('3', KeyEvent.KEYCODE_3, '.', KeyEvent.KEYCODE_PERIOD);
		}
		keys[3] = new KeyInfo('4', KeyEvent.KEYCODE_4, '=', KeyEvent.KEYCODE_EQUALS);
		
		// The numpad paren key codes exist only from Honeycomb on; older systems get apostrophe
		// and @ instead.
		if (VersionCompatibilityUtils.getSdkInt()>=Build.VERSION_CODES.HONEYCOMB)
		{
			keys[4] = new KeyInfo('5', KeyEvent.KEYCODE_5, '(', KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN);
			keys[5] = new KeyInfo('6', KeyEvent.KEYCODE_6, ')', KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN);
		}
		else
		{
			keys[4] = new KeyInfo('5', KeyEvent.KEYCODE_5, '\'', KeyEvent.KEYCODE_APOSTROPHE);
			keys[5] = new KeyInfo('6', KeyEvent.KEYCODE_6, '@', KeyEvent.KEYCODE_AT);
		}

		keys[6] = new KeyInfo('7', KeyEvent.KEYCODE_7, '*', KeyEvent.KEYCODE_STAR);
		keys[7] = new KeyInfo('8', KeyEvent.KEYCODE_8, '/', KeyEvent.KEYCODE_SLASH);
		
		// In the ten-key layout, 9 and 0 carry delete and enter as alternates.
		if (!tenKeyMode)
		{
			keys[8] = new KeyInfo('9', KeyEvent.KEYCODE_9, '\b', KeyEvent.KEYCODE_DEL);
			keys[9] = new KeyInfo('0', KeyEvent.KEYCODE_0, '\n', KeyEvent.KEYCODE_ENTER);
		}
		else
		{
			keys[8] = new KeyInfo('9', KeyEvent.KEYCODE_9, '\'', KeyEvent.KEYCODE_APOSTROPHE);
			keys[9] = new KeyInfo('0', KeyEvent.KEYCODE_0, '@', KeyEvent.KEYCODE_AT);

			keys[10] = new KeyInfo('\b', KeyEvent.KEYCODE_DEL, (char) 0, 0);
			// Type 1 marks a special key: darker drawing, smaller text, word labels, and
			// auto-repeat of its primary code while held.
			keys[10]._type = 1;

			keys[11] = new KeyInfo('\n', KeyEvent.KEYCODE_ENTER, (char) 0, 0);
			keys[11]._type = 1;
		}
	}

	protected void updateTextSizes()
	{
		if (keys != null)
		{
			int nKeys = keys.length;

			if (nKeys > 0)
			{
				getDrawingRect(drawingRect);

				float textSize = 0.0f;

				// Integer fractions of the height: at height 100 the label is 40 in ten-key mode
				// and 45 otherwise, clamped to at least 1.
				if (tenKeyMode)
				{
					textSize = (drawingRect.height() * 2) / 5;
				}
				else
				{
					textSize = (drawingRect.height() * 9) / 20;
				}

				if (textSize < 1.0f)
				{
					textSize = 1.0f;
				}

				textPaint.setTextSize(textSize);
				float specialTextSize = textSize * 3 / 4;
				specialTextPaint.setTextSize(specialTextSize);

				float hintTextSize = drawingRect.height() / 5;

				if (hintTextSize < 1.0f)
				{
					hintTextSize = 1.0f;
				}

				hintTextPaint.setTextSize(hintTextSize);
				
				float highTextSize = drawingRect.height() / 4;
				
				if (highTextSize < 1.0f)
				{
					highTextSize = 1.0f;
				}

				highlightTextPaint.setTextSize(highTextSize);

				// Keys take 80% of the height and an equal share of the width: width 480 over 12
				// keys gives 40. Pixels lost to integer division lie right of the last key.
				keyHeight = drawingRect.height() * 8 / 10;
				keyWidth = drawingRect.width() / nKeys;
			}
		}
	}

	/**
	 * Clears every press highlight and forgets every tracked pointer.
	 */
	protected synchronized void clearKeyStates()
	{
		pressedKeys.clear();

		if (keys != null)
		{
			int total = keys.length;

			if (total > 0)
			{
				for (int i = 0; i < total; i++)
				{
					KeyInfo info = keys[i];
					
					if (info != null)
					{
						info.pressState = 0;
					}
				}
			}
		}
	}

	/**
	 * Stopping first keeps at most one timer; ticks come every 90 ms.
	 */
	protected void startRepeat()
	{
		try
		{
			stopRepeat();
			timer = new Timer();
			timer.schedule(new RepeatTask(), 90, 90);
		}
		catch (Throwable e)
		{
			timer = null;
		}
	}

	protected void stopRepeat()
	{
		if (timer != null)
		{
			try
			{
				// A cancelled Timer can't be scheduled again, so it is dropped and startRepeat
				// builds a new one.
				timer.cancel();
				timer.purge();
				timer = null;
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Runs on the timer thread. Each tick handles at most the first expired press, because of the
	 * break.
	 */
	protected synchronized void repeatTick()
	{
		try
		{
			long curTime = SystemClock.uptimeMillis();
			int total = pressedKeys.size();
			for (int i = 0; i < total; i++)
			{
				PressedKey pk = pressedKeys.get(i);

				if (pk != null)
				{
					// A normal key with an alternate fires its alternate once and is removed, so
					// its release sends nothing. Otherwise the press is marked repeated and its
					// pressTime moved back. With delay 420, a special key fires again 140 ms later
					// (420 - 280) and the delete alternate 280 ms later (420 - 140), each rounded
					// up to a tick.
					if (curTime - pk.pressTime >= longPressDelay)
					{
						KeyInfo info = keys[pk.keyIndex];
						fireKeyDown(info);

						if (info._type == 0 && info.altLabel != '\b')
						{
							pressedKeys.remove(i);
						}
						else
						{
							pk.repeated = true;

							// next repeats come sooner; delete repeats fastest.
							if (info.altLabel != '\b')
							{
								pk.pressTime = SystemClock.uptimeMillis() - longPressDelay * 2 / 3;
							}
							else
							{
								pk.pressTime = SystemClock.uptimeMillis() - longPressDelay / 3;
							}

						}

						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Plays the system key-click at volume 0.4 through the viewer's AudioManager; failures are
	 * ignored.
	 */
	protected void playClickSound()
	{
		try
		{
			ExcelViewer excelViewer = getExcelViewer();

			if (excelViewer != null)
			{
				AudioManager am = (AudioManager) excelViewer.getSystemService(
					Context.AUDIO_SERVICE);

				if (am != null)
				{
					am.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.4f);
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Posts the primary code to the viewer. When isInlineEditing returns false and the inline text
	 * length is zero or less, it focuses the cell text and posts the same code a second time.
	 */
	protected void sendKey(KeyInfo keyInfo)
	{
		ExcelViewer excelViewer = getExcelViewer();

		if (excelViewer != null)
		{
			int keyCode = keyInfo.keyCode;
			boolean readOnly = excelViewer.isInlineEditing();

			excelViewer.runOnUiThread(new KeyDispatcher(keyCode));

			if (!readOnly)
			{
				try
				{
					int inlineTextLen = excelViewer.getInlineTextLength();

					if (inlineTextLen <= 0)
					{
						excelViewer.getCellText().requestFocus();
						excelViewer.runOnUiThread(new KeyDispatcher(keyCode));
					}
				}
				catch (Throwable e)
				{
				}
			}
		}
	}

	/**
	 * keyBounds is narrowed in place by 1/12 of its width on each side, so the caller must reset
	 * it for every key. At key height 80 the corner radius is 7 and the shadow width is 2, since
	 * 80/50 rounds to 1 and is raised to 2.
	 */
	protected void drawKey(KeyInfo info, Canvas canvas, Rect keyBounds)
	{
		int keyWidth = keyBounds.width();
		int keyHeight = keyBounds.height();
		int xMargin = keyWidth / 12;
		keyBounds.left += xMargin;
		keyBounds.right -= xMargin;
		final int corner = (keyHeight + 5) / 11;
		int shadowWidth = keyHeight / 50;
		if (shadowWidth < 2) shadowWidth = 2;

		// An unpressed key is a lighter base shape with the gradient face drawn shadowWidth lower,
		// leaving a bevel strip at the top; top is restored afterwards. A pressed key is one flat
		// dark fill.
		if (info.pressState == 0)
		{
			if (info._type == 1)
			{
				paint.setColor(0xff4d4d4d);
			}
			else
			{
				paint.setColor(0xff828282);
			}

			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			roundRect.set(keyBounds);
			canvas.drawRoundRect(roundRect, corner, corner, paint);


			keyBounds.top += shadowWidth;
			paint.setColor(0xff5f5f5f);
			
			if (info._type == 1)
			{
				paint.setShader(specialGradient);
			}
			else
			{
				paint.setShader(normalGradient);
			}

			roundRect.set(keyBounds);
			canvas.drawRoundRect(roundRect, corner, corner, paint);
			keyBounds.top -= shadowWidth;
		}
		else
		{
			paint.setColor(0xff111111);
			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			roundRect.set(keyBounds);
			canvas.drawRoundRect(roundRect, corner, corner, paint);
		}

		// The outline uses shadowWidth as stroke width; the shared paint's old width is put back
		// afterwards.
		paint.setColor(0xff202020);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		float strokeWidth = paint.getStrokeWidth();
		paint.setStrokeWidth(shadowWidth);
		roundRect.set(keyBounds);
		canvas.drawRoundRect(roundRect, corner, corner, paint);
		paint.setStrokeWidth(strokeWidth);

		
		String text;

		if (info._type == 1)
		{
			if (info.label == '\n')
			{
				text = "Next";
				// The centering size comes from this measured sample string, not from the drawn
				// word.
				specialTextPaint.getTextBounds("Nexx", 0, "Nexx".length(), textBounds);
			}
			else if (info.label == '\b')
			{
				text = "Del";
				specialTextPaint.getTextBounds("Dew", 0, "Dew".length(), textBounds);
			}
			else
			{
				text = info.label + "";
				specialTextPaint.getTextBounds(text, 0, 1, textBounds);
			}
		}
		else
		{
			text = info.label + "";
			textPaint.getTextBounds(text, 0, 1, textBounds);
		}

		int textWidth = textBounds.width();
		int textHeight = textBounds.height();

		// draw hint.
		int hintTextOffset = (int) hintTextPaint.getFontSpacing() + 2;
		// The gap above a vertically centered label is (key height - text height) / 2. If the hint
		// line (font spacing + 2) is taller than that gap, the gap shrinks by the difference,
		// moving the label down, and the overlap is flagged. Height 80, text 36 and hint 26 give a
		// gap of 22, shrunk to 18.
		int textY = keyBounds.height();
		textY = (textY - textHeight) / 2;
		boolean hihtTextOverlaps = false;

		if (hintTextOffset > textY)
		{
			int delta = hintTextOffset - textY;
			textY -= delta;
			hihtTextOverlaps = true;
		}

		int textX = keyBounds.left + (keyBounds.width() - textWidth) / 2;
		// Turns the gap into a baseline that distance above the key bottom.
		textY = keyBounds.bottom - textY;

		if (info.altLabel != 0)
		{
			String altText = null;

			if (info.altLabel == '\n')
			{
				hintTextPaint.getTextBounds("Nexx", 0, "Nexx".length(), textBounds);
				altText = "Next";
			}
			else if (info.altLabel == '\b')
			{
				hintTextPaint.getTextBounds("Dew", 0, "Dew".length(), textBounds);
				altText = "Del";
			}
			else
			{
				altText = info.altLabel + "";
				hintTextPaint.getTextBounds("W", 0, 1, textBounds);
			}

			// The alternate is right-aligned at the top right, with its baseline hintTextOffset
			// below the top. It is raised by the descent when the label overlaps it.
			int altX = textBounds.width() + 1;
			int altY = hintTextOffset;

			altX = keyBounds.right - altX;
			altY = keyBounds.top + altY;

			if (hihtTextOverlaps)
			{
				altY -= (int) hintTextPaint.descent();
			}

			// Both paints share a color and differ only in size: a quarter of the height against a
			// fifth.
			if (isHighlightKey(info.altLabel))
			{
				canvas.drawText(altText, altX, altY, highlightTextPaint);
			}
			else
			{
				canvas.drawText(altText, altX, altY, hintTextPaint);
			}
		}

		if (info._type == 1)
		{
			canvas.drawText(text, textX, textY, specialTextPaint);
		}
		else
		{
			canvas.drawText(text, textX, textY, textPaint);
		}
	}

	/**
	 * Sends the alternate code when the key has one, otherwise the primary, then posts a click
	 * sound.
	 */
	protected void fireKeyDown(KeyInfo info)
	{
		ExcelViewer excelViewer = getExcelViewer();

		if (excelViewer != null)
		{
			int altKeyCode = info.altKeyCode;
			int keyCode = info.altLabel == 0 ? info.keyCode : altKeyCode;
			excelViewer.runOnUiThread(new KeyDispatcher(keyCode));
			excelViewer.runOnUiThread(new Runnable() {

				public void run()
				{
					playClickSound();
				}
			});
		}
	}

	protected void drawBackground(Canvas canvas, Rect rect)
	{
		paint.setColor(0xff2e2e2e);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(rect, paint);
	}

	protected void drawKeys(Canvas canvas, Rect rect)
	{
		if (keys != null)
		{
			// Keys are centered vertically and laid out from the left edge, keyWidth apart.
			int y1 = rect.top + (rect.height() - keyHeight) / 2;
			int y2 = y1 + keyHeight;
			int x1 = rect.left;
			int x2 = x1 + keyWidth;

			for (KeyInfo info : keys)
			{
				keyRect.set(x1, y1, x2, y2);

				if (info != null)
				{
					drawKey(info, canvas, keyRect);
				}

				x1 += keyWidth;
				x2 = x1 + keyWidth;
			}
		}
	}

	/**
	 * Returns the pressedKeys position of this pointer, or -1 if it holds no key.
	 */
	protected synchronized int findPressedIndex(int pointerID)
	{
		int result = -1;
		int total = pressedKeys.size();

		for (int i = 0; i < total; i++)
		{
			PressedKey pk = pressedKeys.get(i);

			if (pk != null)
			{
				if (pk.pointerId == pointerID)
				{
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The order matters: initKeys supplies the key count to updateTextSizes, which supplies
	 * keyHeight to createGradients. Any failure leaves keys null, so drawKeys draws nothing.
	 */
	protected void init(Context context)
	{
		try
		{
			tenKeyMode = VersionCompatibilityUtils.isLargeScreen(context);
			initKeys();
			updateTextSizes();
			createGradients();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);

			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(0xfffefefe);
			specialTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			specialTextPaint.setColor(0xfffefefe);

			hintTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hintTextPaint.setColor(0xff252525);

			highlightTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			highlightTextPaint.setColor(0xff252525);
		}
		catch (Throwable e)
		{
			keys = null;
		}
	}

	/**
	 * Only touches inside the view's vertical bounds count. keyWidth 40 and cx 95 give index 2,
	 * key '3'. A touch right of the last key is consumed without pressing anything. A keyWidth of
	 * zero throws, and onTouchEvent catches it.
	 */
	protected synchronized boolean pressKeyAt(int cx, int cy, int pointerID)
	{
		boolean result = false;

		getDrawingRect(drawingRect);

		if (cy <= drawingRect.bottom && cy >= drawingRect.top)
		{
			int idx = cx / keyWidth;

			if (idx >= keys.length)
			{
				result = true;
			}
			else
			{
				PressedKey pk = new PressedKey();
				pk.pressTime = SystemClock.uptimeMillis();
				pk.pointerId = pointerID;
				pk.keyIndex = idx;
				pressedKeys.add(pk);

				KeyInfo info = keys[idx];

				if (info != null)
				{
					info.pressState = 1;
					postInvalidate();
				}

				playClickSound();
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Saving first lets the canvas be restored even when drawing throws.
		int saveCount = canvas.save();

		try
		{
			getDrawingRect(drawingRect);

			drawBackground(canvas, drawingRect);
			drawKeys(canvas, drawingRect);
		}
		catch (Throwable e)
		{
		}

		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		try
		{
			super.onSizeChanged(w, h, oldw, oldh);
			updateTextSizes();
			createGradients();
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;

		if (event != null)
		{
			try
			{
				// The mask strips the pointer index bits, leaving the plain action.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				int cy = (int)event.getY();
				int cx = (int)event.getX();

				switch (action)
				{
					// Each moving pointer that leaves its key drops that press.
					case MotionEvent.ACTION_MOVE:
						{
							int cnt = event.getPointerCount();

							for (int i = 0; i < cnt; i++)
							{
								int pointerID = event.getPointerId(i);
								cy = (int) event.getY(i);
								cx = (int) event.getX(i);

								if (movePointer(cx, cy, pointerID))
								{
									result = true;
								}
							}
						}

						break;

					// A second finger stops the timer without restarting it, so no long press
					// fires for the rest of the gesture.
					case MotionEvent.ACTION_POINTER_DOWN:
						{
							stopRepeat();
							int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>
						   		MotionEvent.ACTION_POINTER_ID_SHIFT;
							int pointerID = event.getPointerId(pointerIndex);
							cy = (int) event.getY(pointerIndex);
							cx = (int) event.getX(pointerIndex);

							if (pressKeyAt(cx, cy, pointerID))
							{
								result = true;
							}
						}
						break;

					case MotionEvent.ACTION_POINTER_UP:
						{
							stopRepeat();
							int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>
				   				MotionEvent.ACTION_POINTER_ID_SHIFT;
							int pointerID = event.getPointerId(pointerIndex);
							cy = (int) event.getY(pointerIndex);
							cx = (int) event.getX(pointerIndex);

							if (releasePointer(cx, cy, pointerID))
							{
								result = true;
							}
						}
						break;

					// The first finger clears stale state; the repeat timer starts only if the
					// touch hit a key.
					case MotionEvent.ACTION_DOWN:
						{
							clearKeyStates();
							int cnt = event.getPointerCount();

							for (int i = 0; i < cnt; i++)
							{
								int pointerID = event.getPointerId(i);
								cy = (int) event.getY(i);
								cx = (int) event.getX(i);

								if (pressKeyAt(cx, cy, pointerID))
								{
									result = true;
									startRepeat();
								}
							}
						}
						break;

					// On the last release each pointer may send its key, then every press state is
					// cleared.
					case MotionEvent.ACTION_UP:
						{
							stopRepeat();
							int cnt = event.getPointerCount();

							for (int i = 0; i < cnt; i++)
							{
								int pointerID = event.getPointerId(i);
								cy = (int) event.getY(i);
								cx = (int) event.getX(i);

								if (releasePointer(cx, cy, pointerID))
								{
									result = true;
								}
							}

							clearKeyStates();
							postInvalidate();
						}
						break;

					case MotionEvent.ACTION_CANCEL:
						
						clearKeyStates();
						postInvalidate();
						stopRepeat();
						result = true;
						break;
				}

				// Touches that pressed nothing fall through to the default View handling.
				if (!result)
				{
					result = super.onTouchEvent(event);
				}
			}
			catch (Throwable e)
			{
				result = super.onTouchEvent(event);
			}
		}

		return result;
	}

	/**
	 * Sends only when the pointer ends on the same column, inside the vertical bounds, and no long
	 * press has already fired for it. Always reports the event as handled.
	 */
	protected synchronized boolean releasePointer(int cx, int cy, int pointerID)
	{
		getDrawingRect(drawingRect);
		int newIdx = cx / keyWidth;

		int index = findPressedIndex(pointerID);

		if (index >= 0)
		{
			PressedKey pk = pressedKeys.get(index);
			boolean sendKey = newIdx == pk.keyIndex && cy >= drawingRect.top &&
				cy <= drawingRect.bottom && !pk.repeated;
			KeyInfo info = keys[pk.keyIndex];

			if (info != null)
			{
				info.pressState = 0;
				postInvalidate();

				if (sendKey)
				{
					sendKey(info);
				}
			}

			pressedKeys.remove(index);
		}

		return true;
	}

	/**
	 * Sliding off a key drops the press without sending, and sliding back does not press it again.
	 */
	protected synchronized boolean movePointer(int cx, int cy, int pointerID)
	{
		getDrawingRect(drawingRect);
		int newIdx = cx / keyWidth;

		int index = findPressedIndex(pointerID);

		if (index >= 0)
		{
			PressedKey pk = pressedKeys.get(index);
			boolean changeKey = newIdx != pk.keyIndex || cy < drawingRect.top ||
				cy > drawingRect.bottom;

			if (changeKey)
			{
				KeyInfo info = keys[pk.keyIndex];

				if (info != null)
				{
					info.pressState = 0;
					postInvalidate();
				}

				pressedKeys.remove(index);
			}
		}

		return true;
	}

	/**
	 * Looks up the viewer when run and dispatches a down event, then an up event, for one key
	 * code.
	 */
	class KeyDispatcher implements Runnable
	{
		protected int keyCode = 0;

		protected KeyDispatcher(int keyCode)
		{
			this.keyCode = keyCode;
		}

		public void run()
		{
			try
			{
				ExcelViewer viewer = getExcelViewer();

				if (viewer != null)
				{
					KeyEvent e1 = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					viewer.dispatchKeyEvent(e1);
					e1 = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
					viewer.dispatchKeyEvent(e1);
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * These alternates are drawn with the larger highlight paint.
	 */
	protected boolean isHighlightKey(char key)
	{
		boolean result = false;

		switch (key)
		{
			case '=':
			case '-':
			case '.':
			case '\'':
			case '*':
				result = true;
				break;
		}

		return result;
	}

	public void setExcelViewer(ExcelViewer excelViewer)
	{
		_excelRef = new WeakReference<ExcelViewer>(excelViewer);
	}

	public ExcelViewer getExcelViewer()
	{
		return _excelRef == null ? null : _excelRef.get();
	}

	protected static class KeyInfo
	{
		protected char label = 0;
		protected int keyCode = 0;
		protected char altLabel = 0;
		protected int altKeyCode = 0;
		/**
		 * 1 while a pointer holds the key, 0 otherwise; drawKey uses it to choose the pressed
		 * look.
		 */
		protected int pressState = 0;
		/**
		 * 0 for a digit key, 1 for a special key.
		 */
		protected int _type = 0;

		protected KeyInfo(char label, int keyCode, char altLabel,
			int altKeyCode)
		{
			super();
			this.label = label;
			this.keyCode = keyCode;
			this.altLabel = altLabel;
			this.altKeyCode = altKeyCode;
			_type = 0;
		}
	}

	static class PressedKey
	{
		protected int pointerId = 0;
		protected int keyIndex = -1;
		protected long pressTime = 0;
		/**
		 * Set once a long press has fired, so the release sends nothing.
		 */
		protected boolean repeated = false;
	}

	/**
	 * Runs on the Timer's thread, which is why repeatTick is synchronized.
	 */
	protected class RepeatTask extends TimerTask
	{
		public void run()
		{
			repeatTick();
		}
	}
}
