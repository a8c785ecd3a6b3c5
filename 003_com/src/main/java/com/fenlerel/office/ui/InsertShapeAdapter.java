package com.fenlerel.office.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * <p>Title:Adapter to be used to display a shape list which makes use of the {@link ShapePreviewRenderer}</p>
 */
public class InsertShapeAdapter extends BaseAdapter
{
    //! The objects displayed by this adapter
    protected Object []items;
    /**
     * Renderer handed to every preview view built in getView.
     */
    protected ShapePreviewRenderer selectionListener;
    //! The current activity context
    private Context context;
    
    /**
     * @param rContext      the current activity context
     * @param rItems        the objects to be displayed by this adapter
     * @param rRenderer     the renderer used to display the graphical presentation of the list objects
     */
    public InsertShapeAdapter(Context rContext, Object[] rItems, ShapePreviewRenderer rRenderer)
    {
        super();
        selectionListener = rRenderer;
        items = rItems;
        context = rContext;
	}// InsertShapeAdapter(Context, Object[], ShapePreviewRenderer)

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount()
	{
		// Items must be non-null; an empty array gives an empty list.
		return items.length;
	}// getCount()

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		return position;
	}// getItem(int)

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		return position;
	}// getItemId(int)

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
        InsertShapePreview shapeView;
		// A recycled view is cast to InsertShapePreview, so this adapter must only ever receive
		// its own views back.
		if(convertView == null)
			shapeView = new InsertShapePreview(context);
		else
			shapeView = (InsertShapePreview)convertView;
        // Data and renderer are set on every call because a recycled view still holds the previous
        // row's shape.
        shapeView.setShapeData(items[position]);
        shapeView.setRenderer(selectionListener);
        // Items must not be null, since their toString supplies the accessibility text.
        shapeView.setContentDescription(items[position].toString());
        // return the view created
		return shapeView;
	}// getView(int, View, ViewGroup)

}// class InsertShapeAdapter
