package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A variant of generic odf style stack that in addition
 * keeps the pushed styles in order, the current section name
 * and a stack of element lists.
 **/
public class StyleStack extends com.fenlerel.office.odf.styles.StyleStack
{
	/** the styles in use at current time
	 * (see inherited styles, keeps the same order) */
	protected ArrayList<Style> styles = new ArrayList<Style>();
	
	/** the style lists saved by pushStyles() */
	protected Stack<ArrayList<Style>> savedStyles = new Stack<ArrayList<Style>>();

	/** the current section name */
	protected String currentSectionName = null;
	
	/** lists that collect elements instead of the document model */
	protected Stack<ArrayList<Element>> elementStack = null;
	
	
	/**
	 * Saves the current ordered list and starts an empty one, so the lookups in this class see
	 * only styles pushed afterwards. The inherited stack is left untouched. Must be paired with
	 * popStyles.
	 */
	public void pushStyles()
	{
		savedStyles.add(styles);
		
		styles = new ArrayList<Style>();
	}
	
	/**
	 * Restores the list saved by the matching pushStyles. Styles pushed since then leave the
	 * ordered list only, not the inherited stack.
	 */
	public void popStyles()
	{
		styles = savedStyles.pop();
	}
	
	
	@Override
	public void pushStyle(Style style)
	{
		super.pushStyle(style);
		
		styles.add(style);
	}
	
	/**
	 * Removes the last entry, so each popStyle needs an earlier pushStyle into the same list.
	 * Right after pushStyles the list is empty, and the removal throws IndexOutOfBoundsException.
	 */
	@Override
	public void popStyle()
	{
		super.popStyle();
		
		styles.remove(styles.size() - 1);
	}

	/**
	 * Builds a properties container, by using styles set in the stack.
	 */
	public Integer applySpanStyles(SpanProperties sp, OdtDocumentWriter writer)
	{
		// Styles are walked bottom to top. The first one whose style id is not -1 becomes the
		// returned reference, and its properties are not copied. Every later one copies its whole
		// base chain into sp. E.g. [A id 5, B id -1] returns 5 and fills sp from B's chain only.
		Integer styleIdRef = null;
		// Only the most recent hidden flagged style is held. A second one seen before the next
		// text style replaces the first.
		OdtFlaggedStyle lastHiddenStyle = null;
		
		for(int i = 0, n = styles.size(); i < n; ++i)
		{
			Style st = styles.get(i);
			
			if (st == null || !(st instanceof OdtStyle))
				continue;
			
			OdtStyle style = (OdtStyle)st;
			
			//check whether we process a hidden flagged style
			//but we process only character styles
			if ((Style.Family.TEXT.equalsFamily(style.getFamily()) ||
				 Style.Family.DEFAULT.equalsFamily(style.getFamily())) &&
				!(style instanceof OdtFlaggedStyle))
			{
				// A hidden flagged style is applied before a text style whose wrapped style is
				// itself hidden, and after any other text style.
				if (style.getWrappedStyle() != null && 
					style.getWrappedStyle().isHidden() &&
					lastHiddenStyle != null)
				{
					styleIdRef = applyStyleChain
					(
						styleIdRef, 
						lastHiddenStyle,
						sp, 
						writer
					);
					lastHiddenStyle = null;
				}
				
				//process the style
				styleIdRef = applyStyleChain(styleIdRef, style, sp, writer);
				
				if (lastHiddenStyle != null)
				{
					styleIdRef = applyStyleChain
					(
						styleIdRef, 
						lastHiddenStyle,
						sp, 
						writer
					);
					
					lastHiddenStyle = null;
				}
			}
			
			//is it a hidden style?
			if (style instanceof OdtFlaggedStyle)
			{
				OdtFlaggedStyle flaggedStyle = (OdtFlaggedStyle)style;
				if (flaggedStyle.isHidden())
					lastHiddenStyle = flaggedStyle;
			}
		}
		
		//process the remaining hidden styles
		if (lastHiddenStyle != null)
		{
			// A hidden flagged style with no text style after it is applied last.
			styleIdRef = applyStyleChain(styleIdRef, lastHiddenStyle, sp, writer);
		}
		
		return styleIdRef;
	}
	
	/**
	 * Once the reference id is set it is returned unchanged. While it is null, this style's id is
	 * taken, unless that id is -1, in which case the properties are copied instead.
	 */
	private Integer applyStyleChain(Integer styleIdRef, OdtStyle style, HashMapElementProperties sp, OdtDocumentWriter writer)
	{
		//the properties are copied unless the style id is taken as reference
		boolean copyProperties = true;
		
		if (styleIdRef == null)
		{
			styleIdRef = style.getStyleId();
			if (styleIdRef.intValue() == -1)
				styleIdRef = null;
			else
				copyProperties = false;
		}
		
		if (copyProperties)
		{
    		com.fenlerel.office.word.documentModel.styles.Style styleN = style.getWrappedStyle();
    		// Walks from the wrapped style along getBaseID links. The loop ends only at a null
    		// style or a base id of -1, and only SpanStyle entries add properties.
    		while (true)
    		{
    			if (styleN instanceof SpanStyle)
    			{
    				SpanStyle s = (SpanStyle)styleN;
    				s.getSpanProps().copyTo(sp);
    			}
    		
        		if (styleN == null)
        			break;
        		
            	int baseId = styleN.getBaseID();
            	if (baseId == -1)
            		break;
    			
            	styleN = writer.getStyleAt(baseId);
    		}
		}
		
		return styleIdRef;
	}
	
	/**
	 * Builds paragraph and span  properties containers, 
	 * by using styles set in the stack.
	 */
	public Integer applyParagraphStyles
	(
		ParagraphProperties pp, 
		SpanProperties sp,
		OdtDocumentWriter writer
	)
	{
		// Same reference-or-copy rule as applySpanStyles, but for the paragraph and default
		// families. Each chain entry may fill pp, sp or both.
		Integer styleIdRef = null;
		for(int i = 0, n = styles.size(); i < n; ++i)
		{
			Style st = styles.get(i);
			if (st == null || !(st instanceof OdtStyle))
				continue;

			OdtStyle style = (OdtStyle)st;
			if (Style.Family.PARAGRAPH.equalsFamily(style.getFamily()) ||
				Style.Family.DEFAULT.equalsFamily(style.getFamily()))
			{
				//the properties are copied unless the style id is taken as reference
				boolean copyProperties = true;
				if (styleIdRef == null)
				{
					styleIdRef = style.getStyleId();
					if (styleIdRef.intValue() == -1)
						styleIdRef = null;
					else
						copyProperties = false;
				}
				
				if (copyProperties)
				{
	        		com.fenlerel.office.word.documentModel.styles.Style styleN = style.getWrappedStyle();
	        		while (true)
	        		{
	        			if (styleN instanceof ParagraphStyle)
	        			{
	        				ParagraphStyle p = (ParagraphStyle)styleN;
	        				p.getParagraphProps().copyTo(pp);
	        			}
	    
	        			if (styleN instanceof SpanStyle)
	        			{
	        				SpanStyle s = (SpanStyle)styleN;
	        				s.getSpanProps().copyTo(sp);
	        			}
	        			
	            		if (styleN == null)
	            			break;
	            		
	                	int baseId = styleN.getBaseID();
	                	if (baseId == -1)
	                		break;
	        			
	                	styleN = writer.getStyleAt(baseId);
	        		}
				}
			}
		}
		
		return styleIdRef;
	}

	public void setCurrentSectionName(String currentSectionName) {
		this.currentSectionName = currentSectionName;
	}

	public String getCurrentSectionName() {
		return currentSectionName;
	}
	
	/**
	 * Adds an element to the current element list,
	 * rather than to the document model; shapes are marked as embedded.
	 * @param element
	 */
	public void addElement(Element element)
	{
		if(element instanceof Shape)
		{
			((Shape) element).setEmbedded(true);
		}
		// pushElementList must have been called first, since elementStack stays null until then.
		ArrayList<Element> elementList = elementStack.peek();
		elementList.add(element);
	}

	public ArrayList<Element> getElementList()
	{
		// Returns null, not an empty list, when no list has been pushed.
		return elementStack == null || elementStack.size() == 0? null: elementStack.peek();
	}

	public void popElementList()
	{
		// Requires a matching pushElementList.
		elementStack.pop();
	}

	public void pushElementList()
	{
		if(elementStack == null)
		{
			elementStack = new Stack<ArrayList<Element>>();
		}
		ArrayList<Element> elementList = new ArrayList<Element>();
		elementStack.add(elementList);
	}
	
	public boolean hasElementList()
	{
		return elementStack != null && !elementStack.isEmpty();
	}

	@Override
	public String getTableProperty(StyleProperty property)
	{
		// Searches from the top down. The nearest table style answers, and a graphic style above
		// it ends the search with null without asking the superclass.
		for (int i = styles.size() - 1; i >= 0; i--)
		{
			Style style = styles.get(i);
			if (style != null)
			{
				if (Style.Family.TABLE.equalsFamily(style.getFamily()))
					return style.getTableProperty(property);
				
				//the search stops at the first graphic style
				if (Style.Family.GRAPHIC.equalsFamily(style.getFamily()))
					return null;
			}
		}
		
		return super.getTableProperty(property);
	}
	
	@Override
	public String getListProperty(StyleProperty property)
	{
		// Same top-down search for list styles, also cut off by a graphic style.
		for (int i = styles.size() - 1; i >= 0; i--)
		{
			Style style = styles.get(i);
			if (style != null)
			{
				if (Style.Family.LIST.equalsFamily(style.getFamily()))
					return style.getListProperty(property);
				if (Style.Family.GRAPHIC.equalsFamily(style.getFamily()))
					return null;
			}
		}
		
		return super.getListProperty(property);
	}

	@Override
	public String getDrawingPageProperty(StyleProperty property)
	{
		// Same rule for drawing-page styles.
		for (int i = styles.size() - 1; i >= 0; i--)
		{
			Style style = styles.get(i);
			if (style != null)
			{
				if (Style.Family.DRAWING_PAGE.equalsFamily(style.getFamily()))
					return style.getDrawingPageProperty(property);
				if (Style.Family.GRAPHIC.equalsFamily(style.getFamily()))
					return null;
			}
		}
		
		return super.getDrawingPageProperty(property);
	}

	@Override
	public String getChartProperty(StyleProperty property)
	{
		// Here the nearest graphic style itself answers. The superclass is asked only when no
		// graphic style is on the stack.
		for (int i = styles.size() - 1; i >= 0; i--)
		{
			Style style = styles.get(i);
			if (style != null)
			{
				if (Style.Family.GRAPHIC.equalsFamily(style.getFamily()))
					return style.getChartProperty(property);
			}
		}
		
		return super.getChartProperty(property);
	}
}
