package com.fenlerel.office.OOXML.shape.base;

import com.fenlerel.office.OOXML.shape.GraphicInfo;

/**
 * Receiver of the graphic that a drawing's a:graphic element describes.
 */
public class GraphicReceiver
{
	public interface Listener
	{
		public void setGraphic(GraphicInfo graphic);
	}
}
