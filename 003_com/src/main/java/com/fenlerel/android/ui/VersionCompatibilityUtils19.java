/*
 * Replaces the VersionCompatibilityUtils18 remote storage path with another fixed one.
 */
package com.fenlerel.android.ui;

public class VersionCompatibilityUtils19 extends VersionCompatibilityUtils18
{
	@Override
	public String getRemoteStoragePath()
	{
		return "/storage/remote/";
	}
}
