/*
 * Lays out a numerator and a denominator in a form chosen by an integer property. Skewed places
 * them side by side with a slanted bar, linear places them either side of the math axis with a
 * slanted bar, and every other type stacks them, with a horizontal bar unless the type is the
 * no-bar type. Both parts are HorizontalMathContainer objects that begin one size step smaller
 * than the fraction. measureContent measures the parts and stores the offsets, axis height, stroke
 * width, gap and bar length in transient fields that drawContent reads, so measuring must come
 * before drawing. Size changes reach both parts, and setElements rebinds them from a two-element
 * list.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Rect;

import com.fenlerel.office.math.constants.MathAlignment;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class Fraction extends MathElement
{
	private static final long serialVersionUID = 3459415915397522460L;	
	/**
	 * True when assertions are disabled; the checks in setElements run only when assertions are
	 * enabled.
	 */
	static final boolean assertionsDisabled = !Fraction.class.desiredAssertionStatus();	
	
	/**
	 * Horizontal gap between the parts in the skewed and linear forms, equal to 0.35 of barLength.
	 */
	protected transient float rightGap;
	/**
	 * Offsets from the draw origin, set in measureContent; the X offsets are set only by the
	 * stacked form, and the stacked Y offsets are measured from the axis.
	 */
	protected transient float numeratorOffsetX;
	protected transient float numeratorOffsetY;
	protected transient float denominatorOffsetX;
	protected transient float denominatorOffsetY;
	
	//transient variable used by measure() and draw()
	protected transient int axisHeight;
	/**
	 * Bar thickness, which also serves as padding around the parts; it comes from the font
	 * spacing.
	 */
	protected transient int strokeWidth;
	
	/**
	 * Vertical span of the slanted bar in the skewed and linear forms.
	 */
	protected transient float barLength;
	
	/**
	 * Java deserialization does not run field initializers, so measureContent recreates this when
	 * it is null.
	 */
	protected transient Rect bounds = new Rect();
	
	/**
	 * Not serialized; setElements reassigns the parts from _elements.
	 */
	protected transient HorizontalMathContainer numerator;
	protected transient HorizontalMathContainer denominator;
	
	public Fraction(HorizontalMathContainer numerator, 
			HorizontalMathContainer denominator)
	{
		// A null part is replaced by an empty container, and each part is then shrunk one size
		// step below the fraction.
		if (numerator != null)
			this.numerator = numerator;
		else
			this.numerator = new HorizontalMathContainer();
		this.numerator.decreaseSize();
		
		if (denominator != null)
			this.denominator = denominator;
		else 
			this.denominator = new HorizontalMathContainer();		
		this.denominator.decreaseSize();
		
		// The numerator goes at index 0 and the denominator at index 1, the order setElements
		// expects.
		_elements = new ArrayList<MathElement>(2);
		_elements.add(this.numerator);
		_elements.add(this.denominator);
	}
	
	private int getFractionType()
	{
		IntProperty ip = (IntProperty)getProperty(MathProperties.MATH_PROP_ID_6);    	
        // When the property is absent, the default type is used.
        return (ip != null) ? ip.getValue() : MathAlignment.TYPE_DEFAULT;
	}
	
	/**
	 * Apply the element's span properties to the layout
	 */
	private void applyProperties(DocumentModel dm, DrawingCanvas layout)
	{
		ContainerProperty cp = (ContainerProperty)getProperty(MathProperties.MATH_PROP_ID_4);
		
		if(cp != null)
		{
			SpanProperties sp = (SpanProperties)cp.getProperties();
			if (sp != null && !sp.isEmpty())
	    	{
                NumberingRenderer.applySpanProperties(dm, layout, sp);
	    	}						
		}				
	}		
	
	/**
	 * Measures the content.
	 */
	@Override
	protected void measureContent(DocumentModel dm, DrawingCanvas layout)
	{
		bottomExtent = 0;
		topExtent = 0;
		ascent = 0;
		descent = 0;				
				
		_width = 0;
		
		if (bounds == null) bounds = new Rect();
		
		// The non-empty parts are measured before the span properties are applied to the layout,
		// and the empty parts after, as in the other math elements.
		if (!numerator.isEmpty())
		{
			numerator.measure(dm, layout);
		}
		
		if (!denominator.isEmpty())
		{
			denominator.measure(dm, layout);
		}
		
		applyProperties(dm, layout);		
		
		if (numerator.isEmpty())
		{
			numerator.measure(dm, layout);
		}
		
		if (denominator.isEmpty())
		{
			denominator.measure(dm, layout);
		}			
		
		int numeratorWidth = numerator.getWidth();
		// Height trimmed to the span between the extents; for example, height 20, ascent 12, top
		// extent 9, descent 8 and bottom extent 6 give 20 - 3 - 2 = 15.
		int numeratorHeight = numerator.getHeight() - 
			(numerator.getAscent() - numerator.getTopExtent()) -
			(numerator.getDescent() - numerator.getBottomExtent());
		int numeratorAscent = numerator.getAscent();
		int numeratorTopExtent = numerator.getTopExtent();
		int numeratorDescent = numerator.getDescent();
		int numeratorBottomExtent = numerator.getBottomExtent();
				
		int denominatorWidth = denominator.getWidth();
		int denominatorHeight = denominator.getHeight() - 
			(denominator.getAscent() - denominator.getTopExtent()) -
			(denominator.getDescent() - denominator.getBottomExtent());
		int denominatorAscent = denominator.getAscent();
		int denominatorTopExtent = denominator.getTopExtent();
		int denominatorDescent = denominator.getDescent();
		int denominatorBottomExtent = denominator.getBottomExtent();		
		 		 
		// The text size is scaled by this element's size before the stroke width is read; the axis
		// height below also reads this scaled paint.
		float textSize = layout.getTextPaintStore().getTextSize();
		layout.getTextPaintStore().setTextSize(TextRun.scaleFontSize(_size, textSize));
		
		strokeWidth = TextRun.getSpacing(layout);			
		
		int rawAxis;
		
		int fractionType = getFractionType();		

		if (fractionType == MathAlignment.TYPE_SKEWED)
		{
			// Uses the taller trimmed part. Heights 15 and 10 give a bar of 14.4 and a gap of
			// 5.04, which is rounded up to 6 in the width, plus two strokes.
			barLength = Math.max(numeratorHeight, denominatorHeight) * 0.96f; 
			rightGap = barLength * 0.35f;
			
			_width = numeratorWidth + denominatorWidth;
			_width += (int)(0.999 + rightGap);
			_width += 2 * strokeWidth;
						
			// Each vertical metric is the larger of the parts' values but at least half the bar;
			// (int)barLength is cast before the division, so 14.4 gives 7.
			ascent = Math.max(numerator.getAscent(), denominator.getAscent());
			topExtent = Math.max(numerator.getTopExtent(), denominator.getTopExtent());
			
			ascent = Math.max(ascent, (int)barLength/2);		
			topExtent = Math.max(topExtent, (int)barLength/2);
			
			descent = Math.max(numerator.getDescent(), denominator.getDescent()); 
			bottomExtent = Math.max(numerator.getBottomExtent(), denominator.getBottomExtent()); 
			
			descent = Math.max(descent, (int)barLength/2);			
			bottomExtent = Math.max(bottomExtent, (int)barLength/2);											
		}		
		else
		if (fractionType == MathAlignment.TYPE_LINEAR)
		{
			// Uses the shorter part. The axis is 0.35 of the scaled font's ascent plus descent,
			// rounded up almost always; ascent 10 and descent 4 give (int)(0.999 + 4.9) = 5.
			barLength = Math.min(numeratorHeight, denominatorHeight) * 1.92f; 
			rightGap = barLength * 0.35f;
						
			axisHeight = (int)(0.999 + 0.35f * (layout.getTextPaintStore().getAscent() + layout.getTextPaintStore().getDescent()));
			
			_width = numeratorWidth + denominatorWidth;			
			_width += (int)(0.999 + rightGap);			
			_width += 2*strokeWidth;
			
			// A text-only numerator at non-negative size is spaced by its full descent, and any
			// other numerator by its bottom extent; its baseline sits that far above the axis.
			if (numerator.isTextOnly() && _size >= 0)
			{
				ascent = numeratorAscent + numeratorDescent + axisHeight;
				topExtent = numeratorTopExtent + numeratorDescent + axisHeight;
				numeratorOffsetY = (- axisHeight) - numerator.getDescent();
			}
			else
			{
				ascent = numeratorAscent + numeratorBottomExtent + axisHeight;
				topExtent = numeratorTopExtent + numeratorBottomExtent + axisHeight;
				numeratorOffsetY = (- axisHeight) - numerator.getBottomExtent();
			}

			if (denominator.isTextOnly() && _size >= 0)
			{
				// The denominator's top touches the axis, so its baseline is its ascent (or top
				// extent) below the axis, which lies axisHeight above the fraction's baseline.
				descent = denominatorAscent + denominatorDescent - axisHeight;
				bottomExtent = denominatorAscent + denominatorBottomExtent - axisHeight;
				
				denominatorOffsetY = (- axisHeight) + 
					denominator.getAscent();
			}	
			else
			{
				descent = denominatorTopExtent + denominatorDescent - axisHeight;
				bottomExtent = denominatorTopExtent + denominatorBottomExtent - axisHeight;
				
				denominatorOffsetY = (- axisHeight) +
					denominator.getTopExtent();
			}				
		}
		else
		{
			// Stacked form: the parts are centred in the wider width, with two strokes of space
			// between the bar and each part.
			_width = Math.max(numeratorWidth, denominatorWidth);		
			
			rawAxis = (int)(0.999 + 0.35f * (layout.getTextPaintStore().getAscent() + layout.getTextPaintStore().getDescent()));
			axisHeight = rawAxis;
			
			numeratorOffsetX = (_width - numerator.getWidth())/2;			
			
			if (numerator.isTextOnly() && _size >= 0)
			{
				// Example with stroke 1, axis 5 and a text-only numerator of ascent 10 and descent
				// 3: ascent = 2 + 10 + 3 + 5 = 20 and the offset is -5, so drawContent places its
				// baseline at -10 and its top at -20.
				ascent = 2*strokeWidth + numeratorAscent + numeratorDescent + axisHeight;
				topExtent = 2*strokeWidth + numeratorTopExtent + numeratorDescent + axisHeight;
				numeratorOffsetY = (-2*strokeWidth) - numerator.getDescent();
			}
			else
			{
				ascent = 2*strokeWidth + numeratorAscent + numeratorBottomExtent + axisHeight;
				topExtent = 2*strokeWidth + numeratorTopExtent + numeratorBottomExtent + axisHeight;
				numeratorOffsetY = (-2*strokeWidth) - numerator.getBottomExtent();
			}

			denominatorOffsetX = (_width - denominator.getWidth())/2;
			
			if (denominator.isTextOnly() && _size >= 0)
			{																									
				descent = 2*strokeWidth + denominatorAscent + denominatorDescent - axisHeight;
				bottomExtent = 2*strokeWidth + denominatorAscent + denominatorBottomExtent - axisHeight;
				
				denominatorOffsetY = 2*strokeWidth + denominator.getAscent();							
			}	
			else
			{
				descent = 2*strokeWidth + denominatorTopExtent + denominatorDescent - axisHeight;
				bottomExtent = 2*strokeWidth + denominatorTopExtent + denominatorBottomExtent - axisHeight;
				
				denominatorOffsetY = 2*strokeWidth + denominator.getTopExtent();								
			}
			
			// Adds one stroke of padding on each side, which drawContent produces by shifting
			// right by strokeWidth.
			_width += 2*strokeWidth;
		}
	}	
	
	/**
	 * Does the actual drawing of the element
	 */
	@Override
	protected void drawContent(DocumentModel dm, DrawingCanvas layout,
			float xOffset, float yOffset)
	{        		
		int fractionType = getFractionType();
		
		// Applies to every form, matching the two strokes added to the width in each branch.
		xOffset += strokeWidth;
		
		if (fractionType == MathAlignment.TYPE_SKEWED)
		{
			// Both parts share the fraction's baseline. The bar runs from below the baseline at
			// the numerator's right edge up to the denominator's left edge; smaller y is higher.
			numerator.draw(dm, layout, xOffset + 0, yOffset + 0);
			denominator.draw(dm, layout, xOffset + numerator.getWidth() + 
					(int)(0.999 + rightGap),
					yOffset + 0);
			
			// Span properties are applied again before the bar is drawn, so the bar's colour
			// follows the layout's current text colour.
			applyProperties(dm, layout);
			layout.paint.setStrokeWidth(strokeWidth);
			layout.paint.setColor(layout.getTextPaintStore().getTextColor());

			layout.drawLine(xOffset + numerator.getWidth(), yOffset + barLength/2, 
				xOffset + numerator.getWidth() + rightGap, yOffset - barLength/2,																			
				layout.paint);
		}		
		else
		if (fractionType == MathAlignment.TYPE_LINEAR)
		{
			numerator.draw(dm, layout, xOffset, numeratorOffsetY + yOffset);
			denominator.draw(dm, layout, xOffset + numerator.getWidth() + rightGap,
				denominatorOffsetY + yOffset);
			
			applyProperties(dm, layout);
			layout.paint.setAntiAlias(true);
			layout.paint.setStrokeWidth(strokeWidth);
			layout.paint.setColor(layout.getTextPaintStore().getTextColor());

			// The slanted bar is centred on the axis rather than on the baseline.
			layout.drawLine(xOffset + numerator.getWidth(), yOffset - axisHeight + barLength/2, 
				xOffset + numerator.getWidth() + rightGap, yOffset - axisHeight - barLength/2,																			
				layout.paint);
		}
		else
		{
			numerator.draw(dm, layout, numeratorOffsetX + xOffset, 
				numeratorOffsetY + yOffset - axisHeight);															
			denominator.draw(dm, layout, 
					denominatorOffsetX + xOffset,
					denominatorOffsetY + yOffset - axisHeight);						
					
			// The no-bar type keeps the same spacing as a barred fraction and only skips the line.
			if (fractionType != MathAlignment.TYPE_NO_BAR)
			{
				applyProperties(dm, layout);
				layout.paint.setStrokeWidth(strokeWidth);
				layout.paint.setColor(layout.getTextPaintStore().getTextColor());
	
				// The bar spans the width without its padding, level with the axis.
				layout.drawLine(xOffset + 0, yOffset - axisHeight, xOffset + _width - 2*strokeWidth, 
					yOffset - axisHeight, layout.paint);
			}							
		}
	}

	/**
	 * Increase the size of the current element
	 */
	@Override
	public void increaseSize()
	{
		super.increaseSize();
		
		// Keeps both parts one step smaller than the fraction as its size changes.
		numerator.increaseSize();
		denominator.increaseSize();
	}

	@Override
	public void decreaseSize()
	{
		super.decreaseSize();
		
		numerator.decreaseSize();
		denominator.decreaseSize();
	}

	@Override
	public void setElements(ArrayList<MathElement> elements)
	{
		_elements = elements;
		
		// With assertions disabled, a list of the wrong size or type fails at the index or the
		// cast below instead.
		if (!assertionsDisabled && !(_elements.size() == 2)) throw new AssertionError();
		if (!assertionsDisabled && !(_elements.get(0) instanceof HorizontalMathContainer)) throw new AssertionError();
		if (!assertionsDisabled && !(_elements.get(1) instanceof HorizontalMathContainer)) throw new AssertionError();
		
		numerator = (HorizontalMathContainer)_elements.get(0);
		denominator = (HorizontalMathContainer)_elements.get(1);		
	}
}
