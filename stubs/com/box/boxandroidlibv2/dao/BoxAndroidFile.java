// Stand-in for the Box Android SDK v2 (not on Maven Central): a file item of the real Box Java SDK.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

public class BoxAndroidFile extends BoxFile
{
	public BoxAndroidFile(BoxFile file)
	{
		super(file);
	}
}
