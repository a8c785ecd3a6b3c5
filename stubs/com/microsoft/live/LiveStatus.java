// Stand-in for the Live SDK (not on Maven Central): the state of a sign-in.
package com.microsoft.live;

public enum LiveStatus
{
	CONNECTED,
	NOT_CONNECTED,
	UNKNOWN
}
