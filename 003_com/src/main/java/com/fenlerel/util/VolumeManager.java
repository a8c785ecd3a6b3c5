/*
 * Keeps a static record of mounted storage volumes, with a display name, removable flag and
 * default mark for each path. A full scan asks StorageManager for its volume list through
 * reflection; fast scans, and full scans where that fails, use the external storage directory plus
 * the output of the mount command. startMonitoring puts FileObservers on the mount prefixes and on
 * each found volume, and every event schedules a delayed rescan on a shared Timer. When the number
 * of volumes changes, that rescan rebuilds the observers and notifies the listener. Each scan
 * replaces volumeInfoByPath whole, and getVolumeName, isRemovable, getVolumeType and isKnownVolume
 * answer from the most recent scan.
 */
package com.fenlerel.util;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.os.storage.StorageManager;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.util.DebugFlags;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The {@code VolumeManager} class provides access to the list of currently
 * connected and mounted storage volumes.
 */

public class VolumeManager {
	/**
	 * The roots that are watched for changes and searched for in mount output, tried in this
	 * order.
	 */
	static final String[] mountPrefixes = new String[] { "/mnt/", "/Removable/", "/storage/" };

	static ArrayList<VolumeObserver> volumeObservers;
	static VolumeListener listener;
	/**
	 * The paths found by the last startMonitoring; a rescan compares its own result against this
	 * list.
	 */
	static ArrayList<String> volumePaths;

	/**
	 * Created on the first scheduleRescan and cancelled by the last task to run, so it is null
	 * while no rescan is pending.
	 */
	static Timer timer;
	/**
	 * The most recently scheduled task; any older task that sees it has been replaced does
	 * nothing.
	 */
	private static VolumeRescanTask rescanTask;

	static class VolumeObserver extends FileObserver
	{
		/**
		 * Weak, so an observer does not keep the Context alive; once the Context is collected,
		 * events stop causing rescans.
		 */
		WeakReference<Context> _context;
		boolean fastScan;
		
		public VolumeObserver(String path, Context context, boolean fastScan) {
			super(path);

			_context = new WeakReference<Context>(context);
			
			this.fastScan = fastScan;
			
			// Watching starts in the constructor, so stopWatching must be called before an
			// observer is dropped.
			startWatching();
		}

		@Override
		public void onEvent(int event, String path) {
			try {
				System.out.println(path+" "+event);

				// Ignores events that carry no path and events with no bit inside ALL_EVENTS.
				if (path != null && (event & FileObserver.ALL_EVENTS) != 0) {
					
					Context context = _context.get();
					// Rescans only while monitoring is active, meaning a listener is set.
					if (listener != null && context != null) {
						scheduleRescan(context, fastScan);
					}
				}
			} catch (Throwable t) {

			}
		}

	}

	/**
	 * Calls the volume's getPath by reflection and yields null if the call fails in any way.
	 */
	private static String getVolumePath(Object volume) {
		String res = null;

		try {
			res = (String) volume.getClass().getMethod("getPath", (Class[]) null).invoke(volume, (Object[]) null);
		} catch (Throwable t) {

		}

		return res;
	}

	private static boolean isVolumeRemovableFlag(Object volume) {
		// If the reflective call fails, the volume is treated as removable.
		boolean res = true;

		try {
			res = (Boolean) volume.getClass().getMethod("isRemovable", (Class[]) null).invoke(volume, (Object[]) null);
		} catch (Throwable t) {

		}

		return res;
	}

	private static String getVolumeDescription(Context context, Object volume) {
		String res = null;

		try {
			// Resolves the volume's description resource id through the context, and falls back to
			// its getDescription method if that gives nothing.
			res = context.getString((Integer) volume.getClass().getMethod("getDescriptionId", (Class[]) null)
					.invoke(volume, (Object[]) null));
		} catch (Throwable t) {

		}

		if (res == null || res.length() == 0) {
			try {
				res = (String) volume.getClass().getMethod("getDescription", (Class[]) null).invoke(volume, (Object[]) null);
			} catch (Throwable t) {

			}
		}

		return res;
	}

	public interface VolumeListener {
		public void onVolumesChanged();
	}

	/**
	 * Replaces any earlier monitoring. A null listener only stops it, and the scan runs after the
	 * observers on the prefixes are created.
	 */
	public static synchronized void startMonitoring(VolumeListener listener, Context context, boolean fastScan) {
		if (volumeObservers != null) {
			stopAllObservers();
		}

		if (listener == null) {
			return;
		}

		volumeObservers = new ArrayList<VolumeObserver>();
		for (int i = 0; i < mountPrefixes.length; i++) {
			volumeObservers.add(new VolumeObserver(mountPrefixes[i], context, fastScan));
		}
		
		ArrayList<String> volumePaths = listVolumePaths(context, fastScan);
		for (int i = 0; i < volumePaths.size(); i++) {
			volumeObservers.add(new VolumeObserver(volumePaths.get(i), context, fastScan));
		}
		
		VolumeManager.listener = listener;
		// Remembered so that a later rescan can compare its count against this list.
		VolumeManager.volumePaths = volumePaths;
	}

	private static void destroyProcess(Process process) {
		if (process != null) {
			try {
				// exitValue throws IllegalThreadStateException while the process is still running,
				// so only a live process reaches destroy.
				process.exitValue();
			} catch (IllegalThreadStateException itse) {
				// process is still running, will kill it
				try {
					process.destroy();
				} catch (Throwable t) {
					if (DebugFlags.LOG_EXCEPTIONS) {
						t.printStackTrace();
					}
				}
			} catch (Throwable t) {
				if (DebugFlags.LOG_EXCEPTIONS) {
					t.printStackTrace();
				}
			}
		}
	}

	static class VolumeInfo {
		public String _name;
		public String _path;
		public boolean removable;
		
		public boolean _isDefault;
	}

	/**
	 * Worked out lazily from the external storage directory and shared by both kinds of scan.
	 */
	private static String defaultPath;

	private static void parseMountLine(ArrayList<String> foundVolumePaths, HashMap<String, VolumeInfo> volumeInfoByPath, String mountLine) {
		// Only lines naming one of these filesystem types are considered.
		if (!mountLine.contains(" vfat ") && !mountLine.contains(" texfat ") && !mountLine.contains(" tntfs ")) {
			return;
		}

		if (mountLine.contains("asec") || mountLine.contains("apk")) {
			return;
		}

		// search through mounted volume prefixes list
		int prefixIndex = -1;
		// The first prefix found in the line wins. For "/dev/block/vold/179:1 /storage/sdcard1
		// vfat rw" only "/storage/" matches, and the path is cut at the next space, giving
		// "/storage/sdcard1".
		for (int i = 0; i < mountPrefixes.length; i++) {
			prefixIndex = mountLine.indexOf(mountPrefixes[i]);
			if (prefixIndex != -1) {
				// found our prefix
				break;
			}
		}
		if (prefixIndex == -1) {
			return;
		}

		// cut the volume path at the first space after the prefix
		int start = prefixIndex;
		int end = mountLine.indexOf(' ', start);
		if (end == -1) {
			return;
		}

		String volumePath = mountLine.substring(start, end);

		// The default path is left out here because listVolumePaths adds it itself when external
		// storage is mounted.
		if (!volumePath.equals(defaultPath)) {
			foundVolumePaths.add(volumePath);
			VolumeInfo info = new VolumeInfo();
			info._path = volumePath;
			info._name = getVolumeName(volumePath);
			info.removable = true;

			volumeInfoByPath.put(volumePath, info);
		}
	}

	private static boolean isVolumeMounted(StorageManager storageManager, String volumePath) {
		boolean res = false;
		try {
			// Both mounted and mounted read-only count. Any failure, including a null path or
			// state, gives false.
			String state = (String) storageManager.getClass().getMethod("getVolumeState", String.class).invoke(storageManager, volumePath);

			res = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		} catch (Throwable t) {

		}

		return res;
	}

	private static Object[] getVolumeList(StorageManager storageManager) {
		Object[] res = null;

		try {
			res = (Object[]) storageManager.getClass().getMethod("getVolumeList", (Class[]) null)
					.invoke(storageManager, (Object[]) null);
		} catch (Throwable t) {

		}

		return res;
	}

	private static void stopAllObservers() {
		// Stops every observer and clears the listener and paths, so pending rescans neither
		// notify nor compare.
		for (int i = 0; i < volumeObservers.size(); i++) {
			volumeObservers.get(i).stopWatching();
		}

		volumeObservers = null;
		listener = null;
		volumePaths = null;
	}
	
	/**
	 * Swapped in whole by each scan and never changed in place afterwards; null until the first
	 * scan.
	 */
	private static Map<String, VolumeInfo> volumeInfoByPath;

	private static ArrayList<String> listVolumesFromStorageManager(Context context) {
		ArrayList<String> res = null;
		
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (storageManager != null) {
			if (defaultPath == null) {
				defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			Object[] volumes = getVolumeList(storageManager);
			if (volumes != null) {
				res = new ArrayList<String>();
				Map<String, VolumeInfo> localVolumeInfoByPath = new HashMap<String, VolumeInfo>(volumes.length + 5);
				
				for (int i = 0; i < volumes.length; i++) {
					Object volume = volumes[i];
					if (volume == null) {
						continue;
					}
					
					String volumePath = getVolumePath(volume);
					String volumeDescription = getVolumeDescription(context, volume);
					boolean mounted = isVolumeMounted(storageManager, volumePath);
					
					// A mounted volume with no description is named after its path, which may use
					// a name from the previous scan.
					if ((volumeDescription == null || volumeDescription.length() == 0) && volumePath != null && mounted) {
						volumeDescription = getVolumeName(volumePath);
					}
					
					// Unmounted volumes and volumes without a path or name are left out of both
					// the list and the map.
					if (volumePath != null && volumeDescription != null && mounted) {
						boolean removable = isVolumeRemovableFlag(volume);
						
						VolumeInfo info = new VolumeInfo();
						info._name = volumeDescription;
						info._path = volumePath;
						info.removable = removable;
						info._isDefault = volumePath.equals(defaultPath);
						
						res.add(volumePath);
						localVolumeInfoByPath.put(volumePath, info);
					}
				}
				
				// Replaced only when getVolumeList succeeded. A null result makes listVolumePaths
				// fall back to its own scan.
				volumeInfoByPath = localVolumeInfoByPath;
			}
		}
		
		return res;
	}
	
	public static synchronized ArrayList<String> listVolumePaths(Context context, boolean fastScan) {
		// A full scan tries StorageManager first. A fast scan skips both that and the mount
		// command, so it finds at most the default path.
		if (!fastScan) {
			ArrayList<String> listVolumesFromStorageManager = listVolumesFromStorageManager(context);
			if (listVolumesFromStorageManager != null) {
				return listVolumesFromStorageManager;
			}
		}
		
		ArrayList<String> foundVolumePaths = new ArrayList<String>();
		HashMap<String, VolumeInfo> localVolumeInfoByPath = new HashMap<String, VolumeInfo>(1);

		if (defaultPath == null) {
			defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		// Get external storage state
		String externalStorageState = Environment.getExternalStorageState();

		if (externalStorageState.equals(Environment.MEDIA_MOUNTED) || externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			foundVolumePaths.add(defaultPath);
			
			boolean defaultVolRemovable = true;
			// The default volume's name comes from the app's string resources, chosen by whether
			// external storage is removable.
			if (VersionCompatibilityUtils.getInstance().isExternalStorageRemovable()) {
				defaultVolRemovable = true;
			} else {
				defaultVolRemovable = false;
			}
			VolumeInfo info = new VolumeInfo();
			info._path = defaultPath;
			info._isDefault = true;
			if (!defaultVolRemovable) {
				info._name = context.getText(AppResources.string.internal_storage).toString();
				info.removable = false;
			} else {
				info._name = context.getText(AppResources.string.removable_storage).toString();
				info.removable = true;
			}
			
			localVolumeInfoByPath.put(defaultPath, info);
		}

		// search list of mounted volumes on device
		if (!fastScan) {
			Process process = null;
			InputStream inputStream = null;
			try {
				process = new ProcessBuilder() //
						.command("mount") //
						.redirectErrorStream(true) //
						.start();
				// waitFor blocks until mount exits, and its output is read only after a zero exit
				// code.
				if (process.waitFor() == 0) {
					// process mount succeeded, read the output to search for the volume
					inputStream = process.getInputStream();
					StringBuilder line = new StringBuilder();
					byte[] buffer = new byte[4096];

					// read mount result and find our volume
					int nRead;
					// Reads in chunks of 4096 bytes and keeps going only while a read fills the
					// whole buffer. With 6000 bytes, for example, the reads give 4096 and then
					// 1904, and the loop stops. Each byte is turned straight into a char.
					do {
						nRead = inputStream.read(buffer);

						// split the output into lines
						for (int i = 0; i < nRead; i++) {
							char c = (char) buffer[i];
							if (c == '\n') {
								parseMountLine(foundVolumePaths, localVolumeInfoByPath, line.toString());
								line.delete(0, line.length());
							} else {
								line.append(c);
							}
						}
					} while (nRead == buffer.length);

					// Parses a last line that has no trailing newline.
					if (line.length() > 0) {
						parseMountLine(foundVolumePaths, localVolumeInfoByPath, line.toString());
					}
				}
			} catch (Throwable t) {

			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Throwable t) {
						if (DebugFlags.LOG_EXCEPTIONS) {
							t.printStackTrace();
						}
					}
				}

				// Runs whether or not the read succeeded, so a mount process that is still running
				// gets destroyed.
				destroyProcess(process);
			}
		}
		
		// Replaced even when nothing was found, so callers then see an empty map rather than the
		// old data.
		volumeInfoByPath = localVolumeInfoByPath;

		return foundVolumePaths;
	}

	static class VolumeRescanTask extends TimerTask
	{
		Context context;
		boolean fastScan;
		
		public VolumeRescanTask(Context context, boolean fastScan)
		{
			this.context = context;
			this.fastScan = fastScan;
		}
		
		@Override
		public void run() {
			synchronized (VolumeManager.class) {
				// A newer scheduleRescan has replaced this task, so only the latest task in a
				// burst of events does the scan.
				if (this != rescanTask) {
					return;
				}
			}
			
			Context context = this.context;

			ArrayList<String> newVolumePaths = listVolumePaths(context, fastScan);
			
			VolumeListener changedListener = null;
			synchronized (VolumeManager.class) {
				// Only a change in the number of paths counts. For example, 2 paths before and 3
				// after restarts monitoring with the same listener and reports the change.
				if (volumePaths != null && newVolumePaths.size() != volumePaths.size()) {
					changedListener = listener;
					startMonitoring(changedListener, context, fastScan);
				}
			}
			// The listener is called outside the class lock.
			if (changedListener != null) {
				changedListener.onVolumesChanged();
			}
			
			synchronized (VolumeManager.class) {
				if (this != rescanTask) {
					return;
				}
				
				// Cancelling the timer also drops any tasks still queued on it, and the next
				// scheduleRescan creates a new Timer.
				timer.cancel();
				timer = null;
				rescanTask = null;
			}
		}
		
	}
	
	
	private static synchronized void scheduleRescan(Context context, boolean fastScan) {
		if (timer == null) {
			timer = new Timer();
		}
		// Replacing rescanTask makes earlier pending tasks return early, so a rescan runs 1000 ms
		// after the last event in a burst.
		rescanTask = new VolumeRescanTask(context, fastScan);
		timer.schedule(rescanTask, 1000);
	}

	public static synchronized String getVolumeName(String volummeStorage) {
		// A name from the last scan takes priority over one built from the path.
		if (volumeInfoByPath != null) {
			VolumeInfo info = volumeInfoByPath.get(volummeStorage);
			if (info != null) {
				return info._name;
			}
		}
		
		// Takes the last path segment, turns underscores into spaces, trims it and capitalises its
		// first letter, so "/storage/sd_card1" becomes "Sd card1".
		String volumeName = volummeStorage.substring(volummeStorage.lastIndexOf('/') + 1).replace('_', ' ').trim();
		volumeName = volumeName.substring(0, 1).toUpperCase(Locale.ENGLISH) + volumeName.substring(1);
		
		return volumeName;
	}

	public static synchronized boolean isRemovable(String volumeStorage) {
		boolean removable = true;
		
		// Paths that no scan has recorded count as removable.
		if (volumeInfoByPath != null) {
			VolumeInfo info = volumeInfoByPath.get(volumeStorage);
			if (info != null) {
				removable = info.removable;
			}
		}
		
		return removable;
	}

	/**
	 * Returns 0 for a non-removable volume, 1 for the default removable volume
	 * and 2 for any other or unknown volume.
	 */
	public static int getVolumeType(String path) {
		// Reads the current map without taking the class lock.
		VolumeInfo info = volumeInfoByPath != null ? volumeInfoByPath.get(path) : null;
		
		if (info == null)
			return 2;
		else if (!info.removable)
			return 0;
		else if (info._isDefault)
			return 1;
		else
			return 2;
	}

	public static synchronized boolean isKnownVolume(String path) {
		// Drops one trailing slash, so "/storage/sdcard1/" matches the key "/storage/sdcard1".
		if (path.charAt(path.length() - 1) == '/') {
			path = path.substring(0, path.length() - 1);
		}
		return volumeInfoByPath != null ? volumeInfoByPath.get(path) != null : false;
	}
}
