/*
 * Lays out a vertical stack of rows, each centred horizontally within the widest row and separated
 * by a gap taken from the scaled font. measureContent measures the non-empty rows first. It then
 * applies this element's span properties to the layout and measures the empty rows with those
 * properties in effect. Finally it sets ascent, descent and extents from a justification property
 * that puts the last row, the first row or the middle of the stack on the baseline. drawContent
 * reads the width, ascent and lineSpacing that measureContent leaves, so measuring must come
 * before drawing. Size changes are passed on to every row.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class EquationArray extends MathElement
{
	private static final long serialVersionUID = -1516205955848372187L;
	/**
	 * True when assertions are disabled for this class; the empty-list checks below throw only
	 * when assertions are enabled.
	 */
	static final boolean assertionsDisabled = !EquationArray.class.desiredAssertionStatus();	
	/**
	 * Gap between rows, set in measureContent from the scaled text size and read again by
	 * drawContent.
	 */
	protected transient int lineSpacing;
	
	public EquationArray()
	{
		// measureContent and drawContent cast every element to HorizontalMathContainer, so only
		// such containers may go in this list.
		_elements = new ArrayList<MathElement>();
	}
	
	/**
	 * Apply the element's span properties to the layout
	 */
	private void applyProperties(DocumentModel dm, DrawingCanvas layout)
	{
		// When the property is absent, or its span properties are null or empty, the layout is
		// left unchanged.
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
		int elemsCount = _elements.size(); 
		
		// With no rows, an enabled assertion throws; otherwise the method returns and leaves the
		// previous metrics in place.
		if (elemsCount <= 0)
		{
			if (!assertionsDisabled) throw new AssertionError();
			return;
		}
		
		// Every metric is reset because the branches below add to these values.
		bottomExtent = 0;
		topExtent = 0;
		ascent = 0;
		descent = 0;				
				
		_width = 0;
		HorizontalMathContainer hc;
				
		//compute maximum width (non-empty containers)
		for (int i=0; i < elemsCount; i++)
		{				
			hc = (HorizontalMathContainer)_elements.get(i);
			
			if (!hc.isEmpty())
			{
				hc.measure(dm, layout);
				
				if (hc.getWidth() > _width)
				{
					_width = hc.getWidth();
				}
			}			
		}
		
		// Applied only after the non-empty rows are measured, so just the empty rows below are
		// measured with this element's span properties on the layout.
		applyProperties(dm, layout);				
		
		//measure empty containers and update maximum width
		for (int i=0; i < elemsCount; i++)
		{				
			hc = (HorizontalMathContainer)_elements.get(i);
			
			if (hc.isEmpty())
			{
				hc.measure(dm, layout);
				
				if (hc.getWidth() > _width)
				{
					_width = hc.getWidth();
				}
			}			
		}						
		
		// The text size is scaled by this element's size before the spacing is read, and it stays
		// scaled after the method returns.
		float textSize = layout.getTextPaintStore().getTextSize();
		layout.getTextPaintStore().setTextSize(TextRun.scaleFontSize(_size, textSize));
		
		lineSpacing = TextRun.getSpacing(layout);
		
		// Defaults to 1, which falls into the centred case when the property is missing.
		int mathJustification = 1;
		IntProperty ip = (IntProperty)getProperty(MathProperties.MATH_PROP_ID_14);
    	if (ip != null)
    	{
    		mathJustification = ip.getValue(); 
    	}
		    	    	
		switch (mathJustification)
		{
			case 0://last row on the baseline
				// Example with three rows of heights 10 and 12, a last row with ascent 8 and
				// descent 3, and spacing 2: ascent = 8 + (2+10) + (2+12) = 34 and descent = 3,
				// then each gains 2 more.
				bottomExtent = _elements.get(elemsCount - 1).getDescent();
				descent = bottomExtent;
				
				if (elemsCount == 1)
				{
					topExtent = _elements.get(elemsCount - 1).getAscent();
					ascent = topExtent;
				}
				else
				{					
					ascent = _elements.get(elemsCount - 1).getAscent();
					
					for (int i=0; i < elemsCount - 1; i++)
					{
						ascent += lineSpacing;
						ascent += _elements.get(i).getHeight();
					}
					
					topExtent = ascent;
				}
				
				ascent += lineSpacing;
				descent += lineSpacing;
				
				break;
				
			case 2://first row on the baseline
				// Mirror of case 0: the first row's descent grows by one gap plus the full height
				// of each later row.
				topExtent = _elements.get(0).getAscent();
				ascent = topExtent;
				
				if (elemsCount == 1)
				{
					bottomExtent = _elements.get(0).getDescent();
					descent = bottomExtent;
				}
				else
				{					
					descent = _elements.get(0).getDescent();
					
					for (int i=1; i < elemsCount; i++)
					{
						descent += lineSpacing;
						descent += _elements.get(i).getHeight();
					}
					
					bottomExtent = descent;
				}
				
				ascent += lineSpacing;
				descent += lineSpacing;
				
				break;
				
			default://center
				// Starts at minus one gap so that n rows add n-1 gaps. Heights 10 and 12 with
				// spacing 2 give 24, and the half is 12; a total of 25 gives (int)(0.999 + 12.5) =
				// 13, so halves round up.
				int totalHeight = -lineSpacing;
				
				for (int i=0; i < elemsCount; i++)
				{
					totalHeight += lineSpacing;
					totalHeight += _elements.get(i).getHeight();
				}
				
				topExtent = (int)(0.999 + (float)totalHeight/2);
				bottomExtent = topExtent;
				
				// The extents split the stack evenly around the baseline; ascent and descent each
				// add one gap of margin beyond them.
				ascent += topExtent + lineSpacing;
				descent += bottomExtent + lineSpacing;

				break;
		}		
	}

	/**
	 * Does the actual drawing of the element
	 */
	@Override
	protected void drawContent(DocumentModel dm, DrawingCanvas layout,
			float xOffset, float yOffset)
	{        		
		int elemsCount = _elements.size(); 
		HorizontalMathContainer hc;
		
		if (elemsCount <= 0)
		{
			if (!assertionsDisabled) throw new AssertionError();
			return;
		}
		
		// currentY is relative to the baseline. It starts at the top edge, and each row advances
		// by one gap plus its ascent to reach its own baseline, then by its descent; this matches
		// the gaps counted in measureContent.
		int currentY = 0;
		currentY -= ascent;
							
		for (int i=0; i < elemsCount; i++)
		{				
			hc = (HorizontalMathContainer)_elements.get(i);
			
			currentY += hc.getAscent();
			currentY += lineSpacing;
			
			hc.draw(dm, layout, 
					_width/2.0f + xOffset - hc.getWidth()/2,
					currentY + yOffset);
			
			currentY += hc.getDescent();
		}
	}
	
	/**
	 * Increase the size of the current element
	 */
	@Override
	public void increaseSize()
	{
		// The size step is passed on to every row so the whole stack scales together.
		super.increaseSize();
		
		int elemsCount = _elements.size(); 
		
		for (int i=0; i < elemsCount; i++)
		{				
			_elements.get(i).increaseSize();
		}
	}

	@Override
	public void decreaseSize()
	{
		super.decreaseSize();
		
		int elemsCount = _elements.size(); 
		
		for (int i=0; i < elemsCount; i++)
		{				
			_elements.get(i).decreaseSize();
		}		
	}

	public void addContainer(HorizontalMathContainer hc)
	{
		// Appends the row at the bottom of the stack.
		_elements.add(hc);
	}
	
	@Override
	public void setElements(ArrayList<MathElement> elements)
	{
		// Replaces the list without checking it; each entry must be a HorizontalMathContainer for
		// the casts in measure and draw.
		_elements = elements;
	}
}
