/*
 * Builds one shared GDI object per stock-object kind in a static initializer and hands it out by
 * enum key. Brushes and pens get solid styles and fixed colors, and fonts use the default
 * constructor. Every lookup returns the same instance, so changing it changes it for every later
 * caller.
 */
package com.fenlerel.mfconverter.emf.objects;

import android.graphics.Color;

import com.fenlerel.mfconverter.gdi.GdiObject;
import com.fenlerel.mfconverter.emf.enums.BrushStyleEnum;
import com.fenlerel.mfconverter.emf.enums.PenStyleEnum;
import com.fenlerel.mfconverter.emf.enums.StockObjectEnum;

import java.util.HashMap;

public class StockObjects
{
	/**
	 * Some keys are put with a null value, so a null from get cannot tell those apart from keys
	 * never added.
	 */
	private static HashMap<StockObjectEnum, GdiObject> stockObjects = new HashMap<StockObjectEnum, GdiObject>();


	static
	{
		stockObjects.put(StockObjectEnum.BLACK_BRUSH, new BrushObject(
				BrushStyleEnum.BS_SOLID, Color.BLACK, 0));
		stockObjects.put(StockObjectEnum.WHITE_BRUSH, new BrushObject(
				BrushStyleEnum.BS_SOLID, Color.WHITE, 0));
		stockObjects.put(StockObjectEnum.DKGRAY_BRUSH, new BrushObject(
				BrushStyleEnum.BS_SOLID, Color.DKGRAY, 0));
		stockObjects.put(StockObjectEnum.GRAY_BRUSH, new BrushObject(
				BrushStyleEnum.BS_SOLID, Color.GRAY, 0));
		// The null brush is a solid brush with color value 0; unlike Color.BLACK it has a zero
		// alpha byte.
		stockObjects.put(StockObjectEnum.NULL_BRUSH, new BrushObject(
				BrushStyleEnum.BS_SOLID, 0x000000, 0));
		stockObjects.put(StockObjectEnum.BLACK_PEN, new PenObject(
				PenStyleEnum.PS_SOLID.getValue(), Color.BLACK));
		stockObjects.put(StockObjectEnum.WHITE_PEN, new PenObject(
				PenStyleEnum.PS_SOLID.getValue(), Color.WHITE));
		stockObjects.put(StockObjectEnum.NULL_PEN, new PenObject(
				PenStyleEnum.PS_SOLID.getValue(), 0));
		stockObjects.put(StockObjectEnum.OEM_FIXED_FONT, new FontObject());
		stockObjects.put(StockObjectEnum.ANSI_FIXED_FONT, new FontObject());
		stockObjects.put(StockObjectEnum.ANSI_VAR_FONT, new FontObject());
		stockObjects.put(StockObjectEnum.SYSTEM_FONT, new FontObject());
		stockObjects.put(StockObjectEnum.DEVICE_DEFAULT_FONT, new FontObject());
		// DEFAULT_PALETTE, DC_BRUSH and DC_PEN are stored as null, so getStockObject returns null
		// for them.
		stockObjects.put(StockObjectEnum.DEFAULT_PALETTE, null);
		stockObjects.put(StockObjectEnum.SYSTEM_FIXED_FONT, new FontObject());
		stockObjects.put(StockObjectEnum.DEFAULT_GUI_FONT, new FontObject());

		stockObjects.put(StockObjectEnum.DC_BRUSH, null);
		stockObjects.put(StockObjectEnum.DC_PEN, null);
	}


	public static GdiObject getStockObject(StockObjectEnum stockObject)
	{
		return stockObjects.get(stockObject);
	}
}
