/*
 * A horizontal row of on-screen number keys for cell entry, drawn on a Canvas and driven by raw
 * touch events. Each key has a primary digit code and may have an alternate symbol code. A short
 * tap sends the digit to the viewer's activity as a key down and up pair; holding the key past
 * longPressDelay sends the alternate instead. Each pointer gets a TouchRecord in activeTouches,
 * and a Timer started on the primary pointer down polls those records to detect long presses and
 * auto-repeat. Text sizes, key width and gradients are rebuilt from the view's drawing rect on
 * each size change, so drawing and hit testing share keyWidth and keyHeight.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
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

/**
 * Defines a number pad entry widget for the spreadsheet editor.
 *
 */
public class NumberKeys extends View {
	
	/**
	 * One key. label and keyCode are the tap output; altLabel and altKeyCode are the long-press
	 * output, and an altLabel of 0 means the key has no alternate. state is 0 when up and 1 while
	 * a pointer holds it. _type 1 marks a tablet action key (Del or Next), which is drawn darker
	 * and keeps repeating while held.
	 */
	protected static class KeyButton {
		protected char label = 0;
		protected int keyCode = 0;
		protected char altLabel = 0;
		protected int altKeyCode = 0;
		protected int state = 0;
		protected int _type = 0;
		
		protected KeyButton(char label, int keyCode, char altLabel, int altKeyCode) {
			this.label = label;
			this.keyCode = keyCode;
			this.altLabel = altLabel;
			this.altKeyCode = altKeyCode;
			_type = 0;
		}
	}
	
	/**
	 * Hold time before a touch counts as a long press. onRepeatTick also derives its repeat
	 * intervals from this value, using two thirds (280 ms) and one third (140 ms) of it.
	 */
	protected static long longPressDelay = 420; // in ms

	protected KeyButton[] keys = null;
	protected Paint fillPaint = new Paint();
	protected TextPaint digitPaint = new TextPaint();
	protected TextPaint actionTextPaint = new TextPaint();
	protected TextPaint secondaryTextPaint = new TextPaint();
	protected TextPaint highlightTextPaint = new TextPaint();
	protected LinearGradient normalGradient = null;
	protected LinearGradient actionGradient = null;
	protected Rect drawingRect = new Rect();
	protected Rect keyRect = new Rect();
	protected Rect textBounds = new Rect();
	protected RectF roundRect = new RectF();

	protected int keyHeight = 0;
	protected int keyWidth = 0;

	/**
	 * One active pointer: the key it went down on and the time it went down. Once longPressed is
	 * set, the final release no longer sends the primary key.
	 */
	static class TouchRecord {
		protected int pointerId = 0;
		protected int keyIndex = -1;
		protected long downTime = 0;
		protected boolean longPressed = false;
	}
	
	protected ArrayList<TouchRecord> activeTouches = new ArrayList<TouchRecord>();
	/**
	 * Held weakly so the view does not keep the viewer alive. Every dispatch checks for null and
	 * does nothing when the viewer is unset or gone.
	 */
	protected WeakReference<ExcelViewer> _excelRef = null;
	protected boolean isTablet = false;
	
	/**
	 * Constructs a new number entry widget with the specified context.
	 * 
	 * @param context The application's environment.
	 */
	public NumberKeys(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Constructs a new number entry widget with the specified context 
	 * and characteristics.
	 * 
	 * @param context The application's environment.
	 * @param attrs An XML tag attribute set.
	 */
	public NumberKeys(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setExcelActivity(ExcelViewer act) {
		_excelRef = new WeakReference<ExcelViewer>(act);
	}
	
	public ExcelViewer getExcelViewer() {
		return _excelRef == null ? null : _excelRef.get();
	}
	
	/**
	 * Any failure during setup leaves keys null, and updateTextSizes and drawKeys then skip all
	 * their work.
	 */
	protected void init(Context context) {
		try {
			Resources res = context.getResources();
			Configuration config = res.getConfiguration();
			isTablet = VersionCompatibilityUtils.getInstance().isTablet(config);
			
			initKeys();
			updateTextSizes();
			updateGradients();
			fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			digitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			digitPaint.setColor(0xfffefefe);
			actionTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			actionTextPaint.setColor(0xfffefefe);
			secondaryTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			secondaryTextPaint.setColor(0xffb5b5b5);
			highlightTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			highlightTextPaint.setColor(0xffb5b5b5);
		} catch (Throwable ex) {
			keys = null;
		}
	}
	
	protected void initKeys() {
		KeyEvent keyEvents[] = KeyCharacterMap.load(-1).getEvents(new char[] {'m'});
		if (keyEvents != null) {
			for(KeyEvent keyEvent : keyEvents){ 
				System.out.println("keycode : " + keyEvent.getKeyCode());
				char ch = (char)keyEvent.getUnicodeChar();
				System.out.println("character " + ch);
			}
		}

		// Phones get ten digit keys, with Del as the long-press alternate on 9 and Next on 0.
		// Tablets get twelve keys, the last two being standalone Del and Next action keys. The
		// primary codes 7 to 16 are Android's KEYCODE_0 to KEYCODE_9.
		int numKeys = isTablet ? 12 : 10;
		keys = new KeyButton[numKeys];
		keys[0] = new KeyButton('1', 8, '-', KeyEvent.KEYCODE_MINUS);
		keys[1] = new KeyButton('2', 9, '+', KeyEvent.KEYCODE_PLUS);

		// Key 3's alternate follows the locale's decimal separator, so long-pressing it types ','
		// where commas mark decimals. '.' is kept if the lookup fails or the format is not a
		// DecimalFormat.
		char decimalSep = '.';
		try {
			final NumberFormat inst = NumberFormat.getInstance();
			if (inst instanceof DecimalFormat) {
				final DecimalFormatSymbols dfs = ((DecimalFormat)inst).getDecimalFormatSymbols();
				decimalSep = dfs.getDecimalSeparator();
			}
		} catch (Throwable thr) {}
		if (decimalSep == ',')
			keys[2] = new KeyButton('3', 10, ',', KeyEvent.KEYCODE_COMMA);
		else
			keys[2] = new KeyButton('3', 10, '.', KeyEvent.KEYCODE_PERIOD);
		
		keys[3] = new KeyButton('4', 11, '=', KeyEvent.KEYCODE_EQUALS);
		// KEYCODE_PAREN_LEFT and KEYCODE_PAREN_RIGHT exist only from API 11, so older devices get
		// apostrophe and at-sign alternates on keys 5 and 6.
		if (VersionCompatibilityUtils.getApiLevel() >= 11) {
			keys[4] = new KeyButton('5', 12, '(', KeyEvent.KEYCODE_PAREN_LEFT);
			keys[5] = new KeyButton('6', 13, ')', KeyEvent.KEYCODE_PAREN_RIGHT);
		} else {
			keys[4] = new KeyButton('5', 12, '\'', KeyEvent.KEYCODE_APOSTROPHE);
			keys[5] = new KeyButton('6', 13, '@', KeyEvent.KEYCODE_AT);
		}
		keys[6] = new KeyButton('7', 14, '*', KeyEvent.KEYCODE_STAR);
		keys[7] = new KeyButton('8', 15, '/', KeyEvent.KEYCODE_SLASH);
		
		if (!isTablet) {
			keys[8] = new KeyButton('9', 16, '\b', KeyEvent.KEYCODE_DEL);
			keys[9] = new KeyButton('0', 7, '\n', KeyEvent.KEYCODE_ENTER);
		} else {
			keys[8] = new KeyButton('9', 16, '\'', KeyEvent.KEYCODE_APOSTROPHE);
			keys[9] = new KeyButton('0', 7, '@', KeyEvent.KEYCODE_AT);
			keys[10] = new KeyButton('\b', KeyEvent.KEYCODE_DEL, (char)0, 0);
			keys[10]._type = 1;
			keys[11] = new KeyButton('\n', KeyEvent.KEYCODE_ENTER, (char)0, 0);
			keys[11]._type = 1;
		}
	}
	
	/**
	 * Key codes that make KeyDispatchTask move a table-set range selection to its end before
	 * dispatching, but only while a range is being selected.
	 */
	private boolean isSpecialKeyCode(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_PLUS: // 0x51
			case KeyEvent.KEYCODE_MINUS: // 0x45
			case KeyEvent.KEYCODE_COMMA: // 0x37
			case KeyEvent.KEYCODE_PERIOD: // 0x38
			case KeyEvent.KEYCODE_EQUALS: // 0x46
			case KeyEvent.KEYCODE_PAREN_LEFT: // 0xa2
			case KeyEvent.KEYCODE_PAREN_RIGHT: // 0xa3
			case KeyEvent.KEYCODE_STAR:
			case KeyEvent.KEYCODE_SLASH:
			case KeyEvent.KEYCODE_ENTER: // 0x42
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * All sizes come from the view height, mostly with integer division. For a view 100 px tall:
	 * digits are 45 px on phones and 40 on tablets, action text is three quarters of that,
	 * secondary text is 20, highlighted text 25 and keyHeight 80. Each text size has a floor of 1,
	 * so a zero-height view still gets valid paints.
	 */
	protected void updateTextSizes() {
		if (null == keys)
			return;

		int numKeys = keys.length;
		if (numKeys <= 0)
			return;
		
		getDrawingRect(drawingRect);
		float textSize;
		if (isTablet) textSize = drawingRect.height() * 2 / 5;
		else textSize = (drawingRect.height() * 9) / 20;
		if (textSize < 1) textSize = 1;
		digitPaint.setTextSize(textSize);
		actionTextPaint.setTextSize((textSize * 3) / 4);
		float textSize2 = drawingRect.height() / 5;
		if (textSize2 < 1) textSize2 = 1;
		secondaryTextPaint.setTextSize(textSize2);
		float textSizeHLight = drawingRect.height() / 4;
		if (textSizeHLight < 1) textSizeHLight = 1;
		highlightTextPaint.setTextSize(textSizeHLight);

		keyHeight = (drawingRect.height() * 8) / 10;
		// When the width does not divide evenly by the key count, a spare strip is left at the
		// right edge. For example, 605 px over 10 keys gives keyWidth 60 and a 5 px strip.
		keyWidth = drawingRect.width() / numKeys;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing failures are swallowed, but the saved canvas state is restored either way.
		int canvState = canvas.save();
		try {
			getDrawingRect(drawingRect);
			
			drawBackground(canvas, drawingRect);
			drawKeys(canvas, drawingRect);
		} catch (Throwable thr) {}
		canvas.restoreToCount(canvState);
	}
	
	protected void drawBackground(Canvas canvas, Rect rect) {
		fillPaint.setColor(0xff2e2e2e);
		fillPaint.setShader(null);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(rect, fillPaint);
	}

	protected void drawKeys(Canvas canvas, Rect rect) {
		if (null == keys)
			return;

		// Keys are centred vertically, each keyWidth wide, and laid out left to right. keyRect is
		// reused for every key, and drawKey changes it in place.
		int startY = rect.top + (rect.height() - keyHeight) / 2;
		int endY = startY + keyHeight;
		int startX = rect.left;
		int endX = startX + keyWidth;
		int numKeys = keys.length;
		for (int i = 0; i < numKeys; ++i) {
			KeyButton key = keys[i];
			keyRect.set(startX, startY, endX, endY);
			if (null != key)
				drawKey(key, canvas, keyRect);
			startX += keyWidth;
			endX = startX + keyWidth;
		}
	}
	
	/**
	 * Draws one key into rect, first shrinking rect in place by a twelfth of its width on each
	 * side. For a 60x80 key: xOffset is 5, the corner radius is (80+5)/11 = 7, and dShadow is
	 * max(2, 80/50) = 2.
	 */
	protected void drawKey(KeyButton key, Canvas canvas, Rect rect) {
		int width = rect.width();
		int height = rect.height();
		int xOffset = width / 12;
		rect.left += xOffset;
		rect.right -= xOffset;

		int diameter = (height + 5) / 11;
		int dShadow = 2;
		int dHeight = height / 50;
		if (dHeight >= dShadow)
			dShadow = dHeight;

		// An up key is a solid base colour with the gradient face drawn dShadow px lower on top of
		// it, so a strip of the base shows along the top edge. rect.top is put back afterwards
		// because the outline and labels use the full rect.
		if (key.state == 0) {
			if (key._type == 1)
				fillPaint.setColor(0xff4d4d4d);
			else
				fillPaint.setColor(0xff828282);
			fillPaint.setShader(null);
			fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			roundRect.set(rect);
			canvas.drawRoundRect(roundRect, diameter, diameter, fillPaint);

			rect.top += dShadow;
			fillPaint.setColor(0xff5f5f5f);
			if (key._type == 1)
				fillPaint.setShader(actionGradient);
			else
				fillPaint.setShader(normalGradient);
			roundRect.set(rect);
			canvas.drawRoundRect(roundRect, diameter, diameter, fillPaint);
			rect.top -= dShadow;
		} else {
			// A pressed key is drawn flat and dark, with no face or gradient.
			fillPaint.setColor(0xff111111);
			fillPaint.setShader(null);
			fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			roundRect.set(rect);
			canvas.drawRoundRect(roundRect, diameter, diameter, fillPaint);
		}
		fillPaint.setColor(0xff202020);
		fillPaint.setShader(null);
		fillPaint.setStyle(Paint.Style.STROKE);
		// fillPaint is shared by every key and the background, so the outline's stroke width is
		// set to dShadow and then restored.
		float strokeWidth = fillPaint.getStrokeWidth();
		fillPaint.setStrokeWidth(dShadow);
		roundRect.set(rect);
		canvas.drawRoundRect(roundRect, diameter, diameter, fillPaint);
		fillPaint.setStrokeWidth(strokeWidth);
		
		// Action keys show words instead of their control characters. Their bounds are measured
		// from fixed sample strings rather than from the drawn text.
		String labelStr = null;
		if (key._type == 1) {
			if (key.label == '\n') {
				labelStr = "Next";
				actionTextPaint.getTextBounds("Nexx", 0, 4, textBounds);
			} else if (key.label == '\b') {
				labelStr = "Del";
				actionTextPaint.getTextBounds("Dew", 0, 3, textBounds);
			} else {
				labelStr = "" + key.label;
				actionTextPaint.getTextBounds(labelStr, 0, 1, textBounds);
			}
		} else {
			labelStr = "" + key.label;
			digitPaint.getTextBounds(labelStr, 0, 1, textBounds);
		}
		int keyLabelWidth = textBounds.width();
		int keyLabelHeight = textBounds.height();
		// top_2 is the band reserved at the top for the alternate label, and bottom_2 is the
		// margin that would centre the main label vertically. When the band is larger, the margin
		// shrinks by the overlap, pushing the main label lower, and twoPartText raises the
		// alternate label by its descent. Example: for a rect 80 tall and a label 30 tall,
		// bottom_2 is 25; with top_2 at 31 it becomes 19, and the baseline sits 19 px above the
		// bottom.
		int top_2 = (int) secondaryTextPaint.getFontSpacing() + 2;
		int bottom_2 = (rect.height() - keyLabelHeight) / 2;
		boolean twoPartText = false;
		if (top_2 > bottom_2) {
			bottom_2 -= (top_2 - bottom_2);
			twoPartText = true;
		}
		int dx = rect.left + (rect.width() - keyLabelWidth) / 2;
		int dy = rect.bottom - bottom_2;
		if (key.altLabel != 0) { // secondary label in the top-right corner
			String sLabelStr = null;
			if (key.altLabel == '\n') {
				secondaryTextPaint.getTextBounds("Nexx", 0, 4, textBounds);
				sLabelStr = "Next";
			} else if (key.altLabel == '\b') {
				secondaryTextPaint.getTextBounds("Dew", 0, 3, textBounds);
				sLabelStr = "Del";
			} else {
				sLabelStr = "" + key.altLabel;
				// Single-character alternates are placed using the width of 'W' rather than their
				// own width, so they all start at the same x near the right edge.
				secondaryTextPaint.getTextBounds("W", 0, 1, textBounds);
			}
			int sKeyLabelWidth = textBounds.width();
			int subWindowLeft = rect.right - (sKeyLabelWidth + 1);
			int subWindowTop = rect.top + top_2;
			if (twoPartText) subWindowTop -= (int) secondaryTextPaint.descent();

			// symbols: . * ' - =
			if (isSymbolKey(key.altLabel))
				canvas.drawText(sLabelStr, subWindowLeft, subWindowTop, highlightTextPaint);
			else
				canvas.drawText(sLabelStr, subWindowLeft, subWindowTop, secondaryTextPaint);
		}
		if (key._type == 1)
			canvas.drawText(labelStr, dx, dy, actionTextPaint);
		else
			canvas.drawText(labelStr, dx, dy, digitPaint);
	}

	/**
	 * Text sizes, key width and gradients all depend on the view size. updateGradients must run
	 * after updateTextSizes because it reads keyHeight.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		try {
			super.onSizeChanged(w, h, oldw, oldh);
			
			updateTextSizes();
			updateGradients();
		} catch (Throwable thr) {}
	}

	/**
	 * Both gradients run vertically (x1 equals x2) across exactly the key band, from the top of
	 * the keys to their bottom, and are clamped beyond it.
	 */
	protected void updateGradients() {
		getDrawingRect(drawingRect);
		
		int x1 = drawingRect.left;
		int x2 = drawingRect.left;
		int y0 = (drawingRect.height() - keyHeight) / 2;
		int y1 = drawingRect.top + y0;
		int y2 = drawingRect.bottom - y0;
		normalGradient = new LinearGradient(x1, y1, x2, y2, 0xff636363, 0xff454545, Shader.TileMode.CLAMP);
		actionGradient = new LinearGradient(x1, y1, x2, y2, 0xff333333, 0xff212121, Shader.TileMode.CLAMP);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			if (null != event) {
				final int action = event.getAction() & MotionEvent.ACTION_MASK; // 0xff;
				int pointerId = 0;
				int x;
				int y;
				
				switch (action) {
					// A primary down clears leftover records first and starts the repeat timer.
					// Any extra pointer down or up stops the timer, so long-press repeat runs only
					// until a second finger joins the gesture.
					case MotionEvent.ACTION_DOWN:
						releaseAllKeys();
						for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); ++pointerIndex) {
							pointerId = event.getPointerId(pointerIndex);
							x = (int) event.getX(pointerIndex);
							y = (int) event.getY(pointerIndex);
							if (onPointerDown(x, y, pointerId)) {
								startRepeat();
								result = true;
							}
						}
						break;
						
					// A primary up handles every pointer still in the event, then clears all
					// records and key states so no key stays drawn as pressed.
					case MotionEvent.ACTION_UP:
						stopRepeat();
						for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); ++pointerIndex) {
							pointerId = event.getPointerId(pointerIndex);
							x = (int) event.getX(pointerIndex);
							y = (int) event.getY(pointerIndex);
							if (onPointerUp(x, y, pointerId))
								result = true;
						}
						releaseAllKeys();
						postInvalidate();
						break;
						
					case MotionEvent.ACTION_MOVE:
						for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); ++pointerIndex) {
							pointerId = event.getPointerId(pointerIndex);
							x = (int) event.getX(pointerIndex);
							y = (int) event.getY(pointerIndex);
							if (onPointerMove(x, y, pointerId))
								result = true;
						}
						break;
						
					case MotionEvent.ACTION_CANCEL:
						releaseAllKeys();
						postInvalidate();
						stopRepeat();
						result = true;
						break;
						
					case MotionEvent.ACTION_POINTER_DOWN: {
						stopRepeat();
						
						final int downPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; // 0xff00;
						pointerId = event.getPointerId(downPointerIndex);
						x = (int) event.getX(downPointerIndex);
						y = (int) event.getY(downPointerIndex);
						if (onPointerDown(x, y, pointerId))
							result = true;
						break;
					}
						
					case MotionEvent.ACTION_POINTER_UP: {
						stopRepeat();
						
						final int upPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; // 0xff00;
						pointerId = event.getPointerId(upPointerIndex);
						x = (int) event.getX(upPointerIndex);
						y = (int) event.getY(upPointerIndex);
						if (onPointerUp(x, y, pointerId))
							result = true;
						break;
					}
						
					default:
						break;
				}
				
				// Unhandled events fall back to View's own handling. So does any exception during
				// handling, such as dividing by a keyWidth that is still 0 before layout.
				if (result)
					result = true;
				else
					result = super.onTouchEvent(event);
			}
		} catch (Throwable ex) {
			result = super.onTouchEvent(event);
		}
		return result;
	}
	
	protected void releaseAllKeys() {
		activeTouches.clear();
		if (null != keys) {
			int numKeys = keys.length;
			if (numKeys > 0) {
				for (int i = 0; i < numKeys; ++i) {
					KeyButton key = keys[i];
					if (null != key)
						key.state = 0;
				}
			}
		}
	}

	protected boolean onPointerDown(int x, int y, int pointerId) {
		getDrawingRect(drawingRect);
		// A down outside the view's height is refused, which lets onTouchEvent pass it on to View.
		if (y > drawingRect.bottom || y < drawingRect.top)
			return false;
		// The index is the column under x. For example, x 425 with keyWidth 60 gives index 7, the
		// '8' key. A touch in the spare right strip gives an index past the array; it is consumed,
		// but nothing is recorded and no click plays.
		int keyIndex = (x / keyWidth);
		if (keyIndex >= keys.length)
			return true;

		TouchRecord touch = new TouchRecord();
		touch.downTime = SystemClock.uptimeMillis();
		touch.pointerId = pointerId;
		touch.keyIndex = keyIndex;
		activeTouches.add(touch);
		KeyButton key = keys[keyIndex];
		if (null != key) {
			key.state = 1;
			postInvalidate();
		}
		playClickSound();
		
		return true;
	}

	protected int findTouchIndex(int pointerId) {
		int result = -1;
		for (int i = 0, size = activeTouches.size(); i < size; ++i) {
			TouchRecord touch = activeTouches.get(i);
			if (null != touch) {
				if (touch.pointerId == pointerId) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	protected boolean onPointerUp(int x, int y, int pointerId) {
		getDrawingRect(drawingRect);
		int keyIndex = (x / keyWidth);
		int touchIndex = findTouchIndex(pointerId);
		if (touchIndex >= 0) {
			TouchRecord touch = activeTouches.get(touchIndex);
			// The primary key is sent only if the pointer is released on the same key it went down
			// on, inside the view's height, and no long-press alternate has fired for it. The
			// record is removed whatever the outcome.
			boolean singlePress = (keyIndex == touch.keyIndex) && y >= drawingRect.top && y <= drawingRect.bottom && !touch.longPressed;
			KeyButton key = keys[touch.keyIndex];
			if (null != key) {
				key.state = 0;
				postInvalidate();
				if (singlePress)
					sendKey(key);
			}
			activeTouches.remove(touchIndex);
		}
		return true;
	}
	
	protected boolean onPointerMove(int x, int y, int pointerId) {
		getDrawingRect(drawingRect);
		int keyIndex = (x / keyWidth);
		int touchIndex = findTouchIndex(pointerId);
		if (touchIndex >= 0) {
			TouchRecord touch = activeTouches.get(touchIndex);
			// Sliding off the key or out of the view's height cancels the press. The record is
			// dropped, so the later up finds nothing and sends nothing.
			if (keyIndex != touch.keyIndex || y < drawingRect.top || y > drawingRect.bottom) {
				KeyButton key = keys[touch.keyIndex];
				if (null != key) {
					key.state = 0;
					postInvalidate();
				}
				activeTouches.remove(touchIndex);
			}
		}
		return true;
	}
	
	/**
	 * Sends one key down and up pair to the viewer's activity and is meant to be posted with
	 * runOnUiThread. When a range is being selected and the key is one of isSpecialKeyCode's, a
	 * selection the table set is first collapsed to its end position.
	 */
	class KeyDispatchTask implements Runnable {
		
		protected int keyCode = 0;
		
		protected KeyDispatchTask(int keyCode) {
			this.keyCode = keyCode;
		}
		
		public void run() {
			try {
				ExcelViewer act = getExcelViewer();
				if (act != null) {
					if (act.isRangeSelecting() && isSpecialKeyCode(keyCode)) {
						CellText cellText = act.getCellText();
						if (cellText != null && cellText.isRangeSetAndSelectedByTable()) {
							int selEnd = cellText.getSelectionEnd();
							cellText.setSelection(selEnd);
						}
					}
					final KeyEvent keyEvtDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					act.activity.dispatchKeyEvent(keyEvtDown);
					final KeyEvent keyEvtUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
					act.activity.dispatchKeyEvent(keyEvtUp);
				}
			} catch (Throwable thr) {}
		}
	}
	
	/**
	 * popupEditing is read before the first dispatch is posted. When the viewer is not popup
	 * editing and the caret position is 0 or less, the same key is posted a second time, so the
	 * activity can receive it twice.
	 */
	protected void sendKey(KeyButton key) {
		ExcelViewer act = getExcelViewer();
		if (act != null) {
			final int keyCode = key.keyCode;
			final boolean popupEditing = act.isPopupEditing();
			act.runOnUiThread(new KeyDispatchTask(keyCode));
			if (!popupEditing) {
				try {
					int caretPos = act.getCaretPosition();
					// no caret: focus the cell text and send the key again
					if (caretPos <= 0) {
						act.getCellText().requestFocus();
						act.runOnUiThread(new KeyDispatchTask(keyCode));
					}
				} catch (Throwable t) {}
			}
		}
	}
	
	/**
	 * Called from the repeat timer's thread, so both the dispatch and the click are posted to the
	 * UI thread. Keys with no alternate label, such as the tablet Del and Next keys, repeat their
	 * primary code.
	 */
	protected void sendAltKey(KeyButton key) {
		ExcelViewer act = getExcelViewer();
		if (act != null) {
			final int altKeyCode = key.altKeyCode;
			final int keyCode = key.altLabel == 0 ? key.keyCode : altKeyCode;
			
			act.runOnUiThread(new KeyDispatchTask(keyCode));
			act.runOnUiThread(new Runnable() {
				public void run() {
					playClickSound();
				}
			});
		}
	}
	
	protected Timer repeatTimer = null;
	
	/**
	 * Runs on the Timer's own background thread, not the UI thread.
	 */
	protected class RepeatTask extends TimerTask {
		public void run() {
			onRepeatTick();
		}
	}
	
	/**
	 * Replaces any running timer. Ticks start 90 ms after the down and recur every 90 ms, so a
	 * long press is detected on the first tick at or after 420 ms, which is the fifth tick at 450
	 * ms.
	 */
	protected void startRepeat() {
		try {
			stopRepeat();
			repeatTimer = new Timer();
			RepeatTask repeatTask = new RepeatTask();
			repeatTimer.schedule(repeatTask, 90, 90);
		} catch (Throwable t) {
			repeatTimer = null;
		}
	}
	
	protected void stopRepeat() {
		if (null != repeatTimer) {
			try {
				repeatTimer.cancel();
				repeatTimer.purge();
				repeatTimer = null;
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Handles at most one held touch per tick: the first record held for longPressDelay or longer
	 * sends its alternate. Action keys and the phone's Del alternate keep repeating by backdating
	 * downTime. Action keys are backdated 280 ms, so they fire again after 140 ms (the second
	 * following tick, 180 ms). Del is backdated 140 ms, so it fires again after 280 ms (the fourth
	 * tick, 360 ms). Any other key sends its alternate once and its record is removed, so its
	 * release sends nothing.
	 */
	protected void onRepeatTick() {
		try {
			long now = SystemClock.uptimeMillis();
			for (int i = 0, size = activeTouches.size(); i < size; ++i) {
				TouchRecord touch = activeTouches.get(i);
				if (null != touch) {
					long downTime = now - touch.downTime;
					if (downTime >= longPressDelay) {
						KeyButton key = keys[touch.keyIndex];
						sendAltKey(key);
						if (key._type != 0 || key.altLabel == '\b') {
							touch.longPressed = true;
							if (key.altLabel != '\b')
								touch.downTime = SystemClock.uptimeMillis() - (2 * longPressDelay / 3);
							else
								touch.downTime = SystemClock.uptimeMillis() - (1 * longPressDelay / 3);
						} else {
							activeTouches.remove(i);
						}
						break;
					}
				}
			}
		} catch (Throwable t) {}
	}
	
	protected void playClickSound() {
		try {
			ExcelViewer act = getExcelViewer();
			if (null != act) {
				AudioManager audMng = (AudioManager) act.activity.getSystemService(Context.AUDIO_SERVICE);
				// Any failure here is ignored, so a missing sound never stops key entry.
				audMng.playSoundEffect(AudioManager.FX_KEY_CLICK,  0.4f);
			}
		} catch (Throwable ex) {}
	}

	/**
	 * Alternates listed here are drawn with highlightTextPaint. It has the same grey as the other
	 * alternates but is sized at a quarter of the view height instead of a fifth, so these symbols
	 * appear larger.
	 */
	protected boolean isSymbolKey(char key) {
		switch (key) {
		case '-':
		case '.':
		case '=':
		case '*':
		case '\'':
			return true;
		}
		return false;
	}
}
