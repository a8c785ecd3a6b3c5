package com.fenlerel.office.shell;

import android.os.FileObserver;

import java.io.IOException;
import java.nio.file.WatchService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host only: Robolectric's FileObserver keeps its inotify watch service open after stopWatching,
 * so the file browser's volume observers, made again at each resume, use up the user's inotify
 * instances over a whole test run. This one closes it when the observer stops; the watcher thread,
 * blocked on the closed service, then ends quietly instead of reaching the program's crash handler.
 */
@Implements(FileObserver.class)
public class ClosingFileObserverShadow extends ShadowFileObserver {

	@Implementation
	@Override
	protected void stopWatching() {
		super.stopWatching();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("ShadowFileObserver".equals(thread.getName())) {
				thread.setUncaughtExceptionHandler((t, e) -> { });
			}
		}
		try {
			((WatchService) ReflectionHelpers.getField(this, "watchService")).close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
