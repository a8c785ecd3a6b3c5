/*
 * Places a function-name part and an argument part side by side on a shared baseline, with a gap
 * taken from the scaled font between them. measureContent measures the non-empty parts before
 * applying span properties and the empty parts after. It then sets the width to both widths plus
 * the gap and takes the larger value of each vertical metric. drawContent puts the name at the
 * left edge and right-aligns the argument to the measured width, so measuring must come first. The
 * parts keep the element's size, size changes reach both of them, and setElements rebinds them
 * from a two-element list.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class Function extends MathElement
{	
	private static final long serialVersionUID = -8767193538843212788L;	
	/**
	 * True when assertions are disabled; the checks in setElements run only when assertions are
	 * enabled.
	 */
	static final boolean assertionsDisabled = !Function.class.desiredAssertionStatus();
	
	//transient variables used by measure() and draw()
	protected transient int lineSpacing;
	
	protected transient HorizontalMathContainer functionPart;
	protected transient HorizontalMathContainer argumentPart;
	
	public Function(HorizontalMathContainer functionPart, 
		HorizontalMathContainer argumentPart)
	{
		// A null part becomes an empty container; unlike a fraction's parts, these are not shrunk.
		if (functionPart != null)
			this.functionPart = functionPart;
		else
			this.functionPart = new HorizontalMathContainer();
		
		if (argumentPart != null)
			this.argumentPart = argumentPart;
		else 
			this.argumentPart = new HorizontalMathContainer();		
		
		// The name part goes at index 0 and the argument at index 1, the order setElements
		// expects.
		_elements = new ArrayList<MathElement>(2);
		_elements.add(this.functionPart);
		_elements.add(this.argumentPart);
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
		
		// Span properties reach the layout only after the non-empty parts are measured, so only
		// the empty parts are measured with them.
		if (!functionPart.isEmpty())
		{
			functionPart.measure(dm, layout);
		}
		
		if (!argumentPart.isEmpty())
		{
			argumentPart.measure(dm, layout);
		}
		
		applyProperties(dm, layout);		
		
		if (functionPart.isEmpty())
		{
			functionPart.measure(dm, layout);
		}
		
		if (argumentPart.isEmpty())
		{
			argumentPart.measure(dm, layout);
		}									 		 
		 		 
		// The text size is scaled by this element's size before the gap is read, and it stays
		// scaled afterwards.
		float textSize = layout.getTextPaintStore().getTextSize();
		layout.getTextPaintStore().setTextSize(TextRun.scaleFontSize(_size, textSize));
		
		lineSpacing = TextRun.getSpacing(layout);			
		
		// Widths 20 and 30 with spacing 3 give 53.
		_width += functionPart.getWidth() + argumentPart.getWidth(); 
		_width += lineSpacing;
		
		// Both parts share one baseline, so each metric is the larger of the two.
		ascent = Math.max(functionPart.getAscent(), argumentPart.getAscent());
		descent = Math.max(functionPart.getDescent(), argumentPart.getDescent());
		
		topExtent = Math.max(functionPart.getTopExtent(), argumentPart.getTopExtent());
		bottomExtent = Math.max(functionPart.getBottomExtent(), argumentPart.getBottomExtent());
	}
	
	/**
	 * Does the actual drawing of the element
	 */
	@Override
	protected void drawContent(DocumentModel dm, DrawingCanvas layout,
			float xOffset, float yOffset)
	{        		
		functionPart.draw(dm, layout, xOffset, yOffset);
		// Right-aligning puts the argument at 53 - 30 = 23 in the example above, leaving the
		// 3-unit gap after the name.
		argumentPart.draw(dm, layout, xOffset + _width - argumentPart.getWidth(), yOffset);		
	}

	/**
	 * Increase the size of the current element
	 */
	@Override
	public void increaseSize()
	{
		// The size step reaches both parts so they scale with the element.
		super.increaseSize();
		
		functionPart.increaseSize();
		argumentPart.increaseSize();
	}

	@Override
	public void decreaseSize()
	{
		super.decreaseSize();
		
		functionPart.decreaseSize();
		argumentPart.decreaseSize();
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
		
		functionPart = (HorizontalMathContainer)_elements.get(0);
		argumentPart = (HorizontalMathContainer)_elements.get(1);		
	}
}
