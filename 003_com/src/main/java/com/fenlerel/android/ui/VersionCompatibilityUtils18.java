/*
 * Replaces the inherited remote storage path with a fixed one.
 */
package com.fenlerel.android.ui;

public class VersionCompatibilityUtils18 extends VersionCompatibilityUtils17
{
	@Override
	public String getRemoteStoragePath()
	{
		return "/storage/removable/remote/";
	}
}
