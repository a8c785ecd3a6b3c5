/*
 * Keeps one Layout per LayoutType plus an end location for an EPUB book. loadLayout obtains and
 * stores a layout only when its type has none yet, and storing it through putLayout also paginates
 * it. Pagination reuses the layout's pagination for the given text settings and margins, or
 * creates one. A pagination that is unpaginated and empty is seeded with the starting location and
 * written to the layout database. getLayoutLocation reads the first location of a layout's current
 * pagination.
 */
package com.fenlerel.msrmsdk.epub;

import com.fenlerel.msrmsdk.AdobeBookBase;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.epub.layout.Layout;
import com.fenlerel.msrmsdk.epub.layout.LayoutDatabase;
import com.fenlerel.msrmsdk.epub.layout.LayoutPagination;
import com.fenlerel.msrmsdk.epub.layout.LayoutSpec;
import com.fenlerel.msrmsdk.epub.layout.LayoutType;
import com.fenlerel.msrmsdk.epub.layout.Margins;
import com.fenlerel.msrmsdk.epub.layout.TextSettings;

import java.util.EnumMap;

public class EPUBBook extends AdobeBookBase
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds at most one layout per type; putting a layout for a type already present replaces the
	 * old one.
	 */
	private final EnumMap<LayoutType, Layout> _layouts = new EnumMap<LayoutType, Layout>(LayoutType.class);
	protected Location _endLocation;
	
	
	public EPUBBook()
	{
		super();
	}
	
	public Layout getLayout(LayoutType i_layoutType)
    {
    	return _layouts.get(i_layoutType);
    }
	
	public void putLayout(Layout layout, LayoutType layoutType, TextSettings textSettings, Margins margins, Location pos)
	{
		_layouts.put(layoutType, layout);
		paginate(layout, textSettings, margins, pos);
	}
	
	public void paginate(Layout i_layout, TextSettings i_textSettings, Margins i_margins, Location i_initialLocation)
    {
    	LayoutPagination p = i_layout.getPagination(i_textSettings, i_margins);
    	if (p == null)
    	{
    		p = i_layout.createPagination(i_textSettings, i_margins);
    	}
    	else
    	{
    		// An existing match for these settings is reused and made current instead of creating
    		// another.
    		i_layout.selectPagination(i_textSettings, i_margins);
    	}
        
        // Only an empty, unpaginated pagination is seeded, so stored locations are never
        // overwritten here.
        if (!p.isPaginated() && p.getLocationCount() == 0)
        {
        	p.addLocation(i_initialLocation);
        	
        	//commit changes to database
        	LayoutDatabase.getInstance().updatePagination(p.getId(), p.getLocations(), false);
        }
    }
	
	public void loadLayout(LayoutSpec spec, Location firstLocation)
	{
		Layout layout = getLayout(spec.layoutType);
		if (layout == null)
		{
			layout = Layout.obtain(_id, spec.layoutType, spec.size);
			putLayout(layout, spec.layoutType, spec._textSettings, spec._margins, firstLocation);
		}
	}
	
	public Location getLayoutLocation(LayoutType indexType)
	{
		Layout layout = getLayout(indexType);
		if (layout != null)
		{
			LayoutPagination	currentLayoutPagination = layout.getCurrentPagination();
			if (currentLayoutPagination != null)
			{
				return currentLayoutPagination.getFirstLocation();
			}
		}
		// Null when the type has no layout or its layout has no current pagination.
		return null;
	}
	
	public void setEndLocation(Location l) 
	{
		_endLocation = l;
	}
	
	public Location getEndLocation() 
	{
		return _endLocation;
	}
	

}
