// Stand-in for the Box Android SDK v2 (not on Maven Central): a folder item of the real Box Java SDK.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFolder;

public class BoxAndroidFolder extends BoxFolder
{
	public BoxAndroidFolder(BoxFolder folder)
	{
		super(folder);
	}
}
