package com.fenlerel.office.excel.chart3;

/**
 * An image part. Its extension and content type come from its file name.
 */
public class ImageNode extends PackageNode
{
	// The embedded file index of this image in the workbook's drawing folder.
	private int imageIndex = -1;
	// Image's content type.
	private String _contentType = null;
	// Image's extension.
	private String extension = null;
	
	/**
	 * Creates a new instance of this type with the name display name and file index.
	 * @param name
	 * @param index
	 */
	protected ImageNode(String name, int index)
	{
		super(name, NODE_IMAGE);
		
		imageIndex = index;
		// These are derived once here, so renaming the node later does not update them.
		parseExtension(name);
	}
	
	/**
	 * Derives the extension and content type from the given image name.
	 * @param imageName
	 */
	private void parseExtension(String imageName)
	{
		String fileExt = null;
		
		_contentType = null;
		extension = null;
		
		if (imageName != null)
		{
			int len = imageName.length();
			// Names shorter than 2 characters, or names with no dot before the last character,
			// leave both extension and content type null.
			if (len >= 2)
			{
				for (int i = len - 2; i >= 0; i -= 1)
				{
					if (imageName.charAt(i) == '.')
					{
						// A final character that is a dot is never taken as the separator. The
						// extension is used verbatim, so "image1.png" gives "png" and "image/png",
						// and "x.jpg" gives "image/jpg".
						fileExt = imageName.substring(i + 1);
						break;
					}
				}
				
				if (fileExt != null)
				{
					_contentType = "image/" + fileExt;
					extension = fileExt;
				}
			}
		}
	}
	
	@Override
	public int getTypeCode()
	{
		return 2;
	}
	
	/**
	 * Returns the file index of this image in the workbook's drawing folder.
	 */
	public int getImageIndex()
	{
		return imageIndex;
	}
	
	/**
	 * Returns the extension of image file.
	 * @return
	 */
	public String getExtension()
	{
		return extension;
	}
	
	/**
	 * Returns the content type of the image.
	 * @return
	 */
	public String getContentType()
	{
		return _contentType;
	}
}
