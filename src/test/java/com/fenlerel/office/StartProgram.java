package com.fenlerel.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import servers.Servers;

/**
 * The start: plays the device's part under Robolectric. It starts the launcher activity that the
 * manifest names, follows the activities that the program starts, and with -Dopen=FILE sends
 * ACTION_VIEW for FILE to the activity that the manifest registers for it. With -Dtap=A,B,... it
 * taps, in turn, what a user would tap on the screens it reaches (with -Dopen, on the document's
 * screens and after): the view of resource id A, or the list item that shows the text A, or the
 * button or popup menu item with the text A of the dialog shown, or (A as ROW:ID) the view of
 * resource id ID in the list row that shows the text ROW (a dialog shown takes these taps: what
 * the screen under it shows is not reached; a tap that finds nothing ends the taps, printed); "back" presses the Back key once the
 * screen has started nothing more, which brings back the screen under it when that screen
 * finishes. A screen that the program starts shows at once, as on a device. A popup window shown
 * (a shape's popup, a spinner's open list) takes the taps first. The rest of the user's hand
 * (options menu, long press, typing, a point of a view) is act()'s. Each toast's text is printed.
 * The program's own services answer binds and run when started, as on a device, the
 * manifest's providers are created at the start and Wi-Fi Direct has P2pFramework for the
 * device's framework. Each screen
 * it reaches (and each after a tap) is saved as a PNG under target/screens/, with the dialogs and
 * the menu it shows on top. Not a test: surefire's default names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {com.fenlerel.wifi_direct.P2pFramework.class, StartProgram.Keyboard.class})
public class StartProgram {
	/**
	 * The device's soft keyboard, which the start draws nowhere: a request to show it is answered
	 * as a keyboard that stays hidden answers (a view such as the word editor's waits for that
	 * answer before it shows its popup).
	 */
	@org.robolectric.annotation.Implements(android.view.inputmethod.InputMethodManager.class)
	public static class Keyboard extends org.robolectric.shadows.ShadowInputMethodManager {
		@Override
		@org.robolectric.annotation.Implementation(minSdk = 34)
		protected boolean showSoftInput(View view, @org.robolectric.annotation.ClassName("android.view.inputmethod.ImeTracker$Token") Object token,
				int flags, android.os.ResultReceiver result, int reason) {
			if (result != null) {
				result.send(android.view.inputmethod.InputMethodManager.RESULT_UNCHANGED_HIDDEN, null);
			}
			return true;
		}
	}

	static {
		// Android's SecurityManager allows every check (the browser asks checkDelete before a
		// rename or delete); the JVM's would refuse without a policy that grants all.
		java.security.Policy.setPolicy(new java.security.Policy() {
			@Override
			public boolean implies(java.security.ProtectionDomain domain, java.security.Permission permission) {
				return true;
			}
		});
	}

	private final File screens = new File(System.getProperty("screens", "target/screens"));
	private final List<String> taps = new java.util.ArrayList<>();
	/** The last tap that found nothing to tap on the screen it was tried on. */
	private String missed;
	private int count;
	/** The screens reached, the one on top first. */
	private final java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> shown =
			new java.util.ArrayDeque<>();

	@Test
	public void start() throws Exception {
		screens.mkdirs();
		// With -Dservers=DIR, the stand-in servers (stubs/servers) answer for the program's outside
		// services on this machine; the storage services keep their files in DIR.
		String servers = System.getProperty("servers");
		if (servers != null && servers.length() > 0) {
			Servers.start(new File(servers));
		}
		// The device's storage is mounted; with -Dstorage=DIR it holds a copy of DIR's files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ... and the storage service lists it as the device's internal storage volume.
		android.os.storage.StorageManager storageManager = (android.os.storage.StorageManager)
				RuntimeEnvironment.getApplication().getSystemService(android.content.Context.STORAGE_SERVICE);
		shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("primary",
				Environment.getExternalStorageDirectory(), "Internal storage", android.os.Process.myUserHandle(),
				Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		String storage = System.getProperty("storage");
		if (storage != null && storage.length() > 0) {
			copy(new File(storage), Environment.getExternalStorageDirectory());
		}
		// With -Dinstalled=PACKAGE,..., the device has those apps installed (the fonts app, say), with
		// the parts of those that stubs/ stands in for (OtherApps).
		String installed = System.getProperty("installed");
		for (String name : installed == null || installed.isEmpty() ? new String[0] : installed.split(",")) {
			OtherApps.install(name.trim());
		}
		// As a device does, a bind to one of the program's own services (each that the manifest
		// declares) reaches that service: Robolectric creates it through its service controller on
		// the first bind, hands its onBind binder to the connection and ends it after the last unbind.
		System.setProperty("robolectric.bindRealServices", "true");
		createProviders();
		String tap = System.getProperty("tap");
		if (tap != null && tap.length() > 0) {
			taps.addAll(java.util.Arrays.asList(tap.split(",")));
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Intent next = explicit(main);
		if (next == null) {
			System.out.println("start: the manifest names no launcher activity");
			return;
		}
		String open = System.getProperty("open");
		boolean opens = open != null && open.length() > 0;
		// With a document to open, the taps are the user's on the document's screens and after.
		List<String> later = new java.util.ArrayList<>(taps);
		if (opens) {
			taps.clear();
		}
		follow(next);
		if (opens) {
			taps.addAll(later);
			File file = new File(open).getAbsoluteFile();
			String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
			view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			Intent target = explicit(view);
			if (target == null) {
				System.out.println("start: no activity in the manifest takes " + file + " (" + type + ")");
			} else {
				follow(target);
			}
		}
		// where the files sent over Wi-Fi Direct landed, as the receiving end logs them
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("wifidirect")) {
			if (item.msg.startsWith("File received: ")) {
				System.out.println("start: " + item.msg + " (" + new File(item.msg.substring(15)).length() + " bytes)");
			}
		}
		if (!taps.isEmpty()) {
			String first = taps.get(0).trim();
			System.out.println("start: " + (first.equals(missed) ? "the tap " + first + " found nothing to tap"
					: "no screen took the tap " + first) + (taps.size() > 1 ? "; the rest were not tapped: "
					+ String.join(",", taps.subList(1, taps.size())) : ""));
		}
		System.out.println("start: " + count + " screen(s) saved under " + screens.getAbsolutePath());
	}

	private static void copy(File from, File to) throws java.io.IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File f : files) {
			if (f.isDirectory()) {
				copy(f, new File(to, f.getName()));
			} else {
				java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Resolves an intent against the manifest; null when nothing takes it. */
	private Intent explicit(Intent intent) {
		if (intent.getComponent() != null) {
			return intent;
		}
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		if (found.isEmpty()) {
			return null;
		}
		return new Intent(intent).setClassName(found.get(0).activityInfo.packageName,
				found.get(0).activityInfo.name);
	}

	/** Starts the activity of the intent, then each activity that it starts in turn. */
	@SuppressWarnings("unchecked")
	private Activity follow(Intent intent) throws InterruptedException {
		Activity activity = null;
		while (intent != null) {
			String name = intent.getComponent().getClassName();
			Class<? extends Activity> cls;
			try {
				cls = (Class<? extends Activity>) Class.forName(name);
			} catch (ClassNotFoundException e) {
				System.out.println("start: " + name + " is not in the build (" + describe(intent) + ")");
				return activity;
			}
			System.out.println("start: " + name + " " + intent);
			// The screen under the new one is covered: paused and stopped, as a device does.
			if (!shown.isEmpty()) {
				shown.peek().windowFocusChanged(false).pause().stop();
			}
			Integer code = requestCode(intent);
			shown.push(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
			activity = shown.peek().get();
			if (code != null) {
				requestCodes.put(activity, code);
			}
			settle();
			// a screen that ends itself as it starts, handing over to none, shows nothing
			if (!activity.isFinishing() || startedSomething(activity)) {
				save(activity);
			}
			// The user's taps that this screen shows, in turn, each followed by its picture. Back
			// is pressed once the screen has started nothing more.
			Intent started;
			do {
				started = null;
				while (!taps.isEmpty()) {
					String what = taps.get(0).trim();
					if (what.equals("back") && closeMenu(activity)) {
						taps.remove(0);
						settle();
						save(activity);
						continue;
					} else if (what.equals("back")) {
						started = waitForStarted(activity);
						if (started != null) {
							break;
						}
						activity = back();
						taps.remove(0);
						if (activity == null) {
							return null;
						}
						if (activity.isFinishing()) {
							// the screen that comes back hands over to another
							break;
						}
						settle();
						save(activity);
						continue;
					} else if (activity.isFinishing() && !startedSomething(activity)) {
						// the screen ends itself at once (the recovery list with nothing to recover)
						activity = below();
						if (activity == null) {
							return null;
						}
						if (!activity.isFinishing()) {
							settle();
							save(activity);
						}
						continue;
					} else if (activity.isFinishing() || startedSomething(activity)) {
						// the screen that the program has started shows at once, as on a device
						break;
					}
					if (!act(activity, what) && !actLater(activity, what)) {
						missed = what;
						break;
					}
					taps.remove(0);
					settle();
					save(activity);
					if (startedSomething(activity)) {
						break;
					}
					if (activity.isFinishing()) {
						// the screen ends itself (a picker that hands back its result)
						activity = below();
						if (activity == null) {
							return null;
						}
						if (activity.isFinishing()) {
							break;
						}
						settle();
						save(activity);
					}
				}
				if (started == null) {
					started = waitForStarted(activity);
				}
				// The system's permission screen takes the user's answer: a tap on Allow or Deny.
				while (started != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
					String[] names = started.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
					String answer = taps.isEmpty() ? "" : taps.get(0).trim();
					if (!answer.equals("Allow") && !answer.equals("Deny")) {
						System.out.println("start: the program asks for " + java.util.Arrays.toString(names) + " (tap Allow or Deny)");
						return activity;
					}
					taps.remove(0);
					permit(activity, started, names, answer.equals("Allow"));
					settle();
					save(activity);
					started = waitForStarted(activity);
				}
				intent = started == null ? null : explicit(started);
				// Another app's screen, such as the system chooser, is the device's own: the start
				// prints what it was offered, and the user's next taps are on this screen again.
				if (started != null && intent == null) {
					offered(started);
				}
			} while (started != null && intent == null && !taps.isEmpty() && !activity.isFinishing());
		}
		return activity;
	}

	/**
	 * The activity that the screen starts. An activity may start the next one from its own thread
	 * after a real-time wait (the splash sleeps 2.5 s), so this waits a few seconds of real time
	 * for it; null if none.
	 */
	private static Intent waitForStarted(Activity activity) throws InterruptedException {
		Intent started = nextStarted(activity);
		for (int i = 0; started == null && i < 50; i++) {
			Thread.sleep(100);
			run(0);
			started = nextStarted(activity);
		}
		return started;
	}

	/** The answer of the system's permission screen to the request that the activity made. */
	private static void permit(Activity activity, Intent request, String[] names, boolean allow) {
		System.out.println("start: " + (allow ? "allow " : "deny ") + java.util.Arrays.toString(names));
		int[] results = new int[names.length];
		java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED
				: android.content.pm.PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		}
		Intent answer = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
	}

	/**
	 * The Back key, as a device sends it, to the dialog shown or else to the screen on top. When
	 * the screen finishes, the one under it (each that finished on its own, such as the splash, is
	 * gone) gets the finished screen's result if it started that screen for one, resumes and is the
	 * screen on top, unless it finishes then too (a launcher whose editor has ended); null when no
	 * screen is left. A finished screen is paused and stopped; its onDestroy is not run, since the
	 * last editor ends the process there (ExitOnDestroyActivity), which would end the start.
	 */
	private Activity back() throws InterruptedException {
		Activity top = shown.peek().get();
		System.out.println("start: back");
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.view.KeyEvent down = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
		android.view.KeyEvent up = new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK);
		if (dialog != null && dialog.isShowing() && owner(dialog) == top) {
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		} else {
			top.dispatchKeyEvent(down);
			top.dispatchKeyEvent(up);
		}
		settle();
		if (!top.isFinishing()) {
			return top;
		}
		return below();
	}

	/**
	 * The screen on top has finished: the one under it comes back, as back() says; null when no
	 * screen is left.
	 */
	private Activity below() throws InterruptedException {
		org.robolectric.android.controller.ActivityController<? extends Activity> finished = shown.pop();
		finished.pause().stop();
		while (!shown.isEmpty()) {
			org.robolectric.android.controller.ActivityController<? extends Activity> controller = shown.peek();
			Activity below = controller.get();
			if (below.isFinishing()) {
				shown.pop();
				continue;
			}
			controller.restart();
			// The finished screen's result goes to the screen that started it for one.
			Integer code = requestCodes.remove(finished.get());
			if (code != null) {
				shadowOf(below).callOnActivityResult(code, shadowOf(finished.get()).getResultCode(),
						shadowOf(finished.get()).getResultIntent());
			}
			controller.resume().windowFocusChanged(true);
			settle();
			if (!below.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
				return below;
			}
			finished = shown.pop();
			finished.pause().stop();
		}
		return null;
	}

	/**
	 * Lets the screen's work finish: the main looper runs 3 s ahead, and work handed to background
	 * threads (listings, loads) gets a second of real time to come back. A popup window that shows
	 * meanwhile stops the clock: the user reads it at once (a shape's popup hides itself after 3 s).
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30 && !popupShows(); i++) {
			run(100);
		}
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			run(0);
		}
	}

	/**
	 * Taps the shown view of that resource id, the shown list item with that text or the button with
	 * that text of the dialog shown; while a dialog shows, only what it shows (it takes the touch). A
	 * disabled one takes the tap and does nothing. False if none.
	 */
	private static boolean tap(Activity activity, String what) {
		// the popup window shown on top (a shape's popup, a spinner's open list): its button or list item
		android.widget.PopupWindow popup = shownPopup(activity);
		View button = popup == null ? null : button(popup.getContentView().getRootView(), what);
		if (button != null) {
			System.out.println("start: tap " + what + " in the popup");
			button.performClick();
			return true;
		}
		if (popup != null && tapListItem(popup.getContentView().getRootView(), what)) {
			return true;
		}
		android.app.Dialog dialog = shownDialog(activity);
		if (dialog != null && dialog.isShowing()) {
			button = button(dialog.getWindow().getDecorView(), what);
			if (button != null && !button.isEnabled()) {
				// a finger's tap on a disabled button does nothing
				System.out.println("start: " + what + " is disabled");
				return true;
			}
			if (button != null) {
				System.out.println("start: tap " + what + " in the dialog");
				// a radio button or check box has no click listener of its own: its tap checks it
				button.performClick();
				return true;
			}
			// a popup menu's item
			if (tapListItem(dialog.getWindow().getDecorView(), what)) {
				return true;
			}
		}
		// ROW:ID, the view of resource id ID in the shown list row that shows the text ROW
		int colon = what.lastIndexOf(':');
		if (colon > 0) {
			int id = activity.getResources().getIdentifier(what.substring(colon + 1), "id", activity.getPackageName());
			View row = id == 0 ? null : shownRow(activity, what.substring(0, colon));
			View view = row == null ? null : row.findViewById(id);
			if (view != null) {
				System.out.println("start: tap " + what);
				// a check box has no click listener of its own: its tap toggles it
				view.performClick();
				return true;
			}
		}
		View view = shownView(activity, what);
		if (view != null && !view.isEnabled()) {
			// a finger's tap on a disabled view does nothing
			System.out.println("start: " + what + " is disabled");
			return true;
		}
		if (view != null) {
			System.out.println("start: tap " + what);
			// as a finger's tap: a view that takes the focus in touch mode (a text field) takes it
			// first, and that tap is no click
			if (!view.isFocusableInTouchMode() || view.isFocused() || !view.requestFocus()) {
				view.performClick();
			}
			return true;
		}
		// a dialog shown takes the touch: the screen under it gets none
		if (dialog == null && tapListItem(activity.getWindow().getDecorView(), what)) {
			return true;
		}
		// a view that takes taps and shows the text (an item of a strip)
		View item = dialog == null ? null : clickable(dialog.getWindow().getDecorView(), what);
		item = item != null || dialog != null ? item : clickable(activity.getWindow().getDecorView(), what);
		if (item == null) {
			return false;
		}
		System.out.println("start: tap " + what);
		item.performClick();
		return true;
	}

	/** The shown view under the view that takes taps and shows the text; null if none. */
	private static View clickable(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view.isClickable() && shows(view, text)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = clickable(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the item that shows the text in a shown list under the view; false if none. */
	private static boolean tapListItem(View root, String what) {
		List<View> lists = new java.util.ArrayList<>();
		views(root, lists);
		for (View v : lists) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
			android.widget.Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View item = adapter.getView(i, null, list);
				if (shows(item, what)) {
					System.out.println("start: tap " + what);
					return list.performItemClick(item, i, adapter.getItemId(i));
				}
			}
		}
		return false;
	}

	/** The laid-out row of a shown list under the view that shows the text; null if none. */
	private static View listRow(View root, String text) {
		List<View> lists = new java.util.ArrayList<>();
		views(root, lists);
		for (View v : lists) {
			android.view.ViewGroup list = (android.view.ViewGroup) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** The shown button under the view that shows the text; null if none. */
	private static View button(View view, String text) {
		if (view instanceof android.widget.Button) {
			return view.isShown() && text.equalsIgnoreCase(String.valueOf(((android.widget.Button) view).getText())) ? view : null;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = button(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown list views under the view. */
	private static void views(View view, List<View> lists) {
		if (view instanceof android.widget.AdapterView && !(view instanceof android.widget.Spinner) && view.isShown()) {
			lists.add(view);
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				views(group.getChildAt(i), lists);
			}
		}
	}

	private static boolean shows(View view, String text) {
		if (view instanceof android.widget.TextView) {
			return text.contentEquals(((android.widget.TextView) view).getText());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Intent nextStarted(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started == null) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return started;
	}

	private void save(Activity activity) {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// a frame before: what a view places while it draws (the cell editor) is in place in the next
		root.draw(canvas);
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		bitmap.eraseColor(0);
		root.draw(canvas);
		// The dialogs that the screen shows, on top of it, in the order they were shown.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && owner(dialog) == activity) {
				draw(dialog, canvas, dm.widthPixels, dm.heightPixels);
			}
		}
		android.widget.PopupWindow popup = shownPopup(activity);
		if (popup != null) {
			draw(popup, canvas, dm.widthPixels, dm.heightPixels);
		}
		popupSaved = popup != null;
		drawMenu(activity, canvas, dm.widthPixels);
		File out = new File(screens, String.format("%02d-%s.png", ++count, activity.getClass().getSimpleName()));
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("start: saved " + out);
	}

	/** The activity whose window the dialog is shown over; null if none. */
	private static Activity owner(android.app.Dialog dialog) {
		return owner(dialog.getContext());
	}

	/** The activity of the context (of a window's decor, such as a long press's context menu: its window's); null if none. */
	private static Activity owner(android.content.Context context) {
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = context instanceof com.android.internal.policy.DecorContext
					? org.robolectric.util.ReflectionHelpers.<java.lang.ref.WeakReference<android.content.Context>>getField(context, "mContext").get()
					: ((android.content.ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	/**
	 * Draws the dialog's window as the window manager places it: sized by its layout parameters
	 * within the screen, at its gravity, over the screen dimmed as its flags ask.
	 */
	private static void draw(android.app.Dialog dialog, Canvas canvas, int width, int height) {
		android.view.Window window = dialog.getWindow();
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		if ((params.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
			canvas.drawColor(android.graphics.Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
		}
		View decor = window.getDecorView();
		decor.measure(spec(params.width, width), spec(params.height, height));
		android.graphics.Rect frame = new android.graphics.Rect();
		android.view.Gravity.apply(params.gravity == 0 ? android.view.Gravity.CENTER : params.gravity,
				decor.getMeasuredWidth(), decor.getMeasuredHeight(), new android.graphics.Rect(0, 0, width, height),
				params.x, params.y, frame);
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
		frames.put(dialog, frame);
		canvas.save();
		canvas.translate(frame.left, frame.top);
		decor.draw(canvas);
		canvas.restore();
	}

	/** Whether the last screen saved showed a popup window. */
	private static boolean popupSaved;

	/** Whether a popup window shows that the last screen saved did not show. */
	private static boolean popupShows() {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return !popupSaved && popup != null && popup.isShowing();
	}

	/** The popup window shown over the screen (a shape's popup, a spinner's open list); null if none. */
	private static android.widget.PopupWindow shownPopup(Activity activity) {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && owner(popup.getContentView().getContext()) == activity ? popup : null;
	}

	/**
	 * Draws the popup's window as the window manager places it: at its position in the window of
	 * the view it is shown over (a dialog's, where that dialog was drawn), at its size.
	 */
	private static void draw(android.widget.PopupWindow popup, Canvas canvas, int width, int height) {
		View decor = popup.getContentView().getRootView();
		android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) decor.getLayoutParams();
		decor.measure(spec(params.width, width), spec(params.height, height));
		android.graphics.Rect frame = new android.graphics.Rect();
		android.view.Gravity.apply(params.gravity, decor.getMeasuredWidth(), decor.getMeasuredHeight(),
				new android.graphics.Rect(0, 0, width, height), params.x, params.y, frame, View.LAYOUT_DIRECTION_LTR);
		// a popup that keeps its clipping is kept on the screen
		if ((params.flags & android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) {
			android.view.Gravity.applyDisplay(params.gravity, new android.graphics.Rect(0, 0, width, height), frame);
		}
		for (java.util.Map.Entry<Object, android.graphics.Rect> drawn : frames.entrySet()) {
			if (drawn.getKey() instanceof android.app.Dialog && params.token != null
					&& ((android.app.Dialog) drawn.getKey()).getWindow().getDecorView().getWindowToken() == params.token) {
				frame.offset(drawn.getValue().left, drawn.getValue().top);
			}
		}
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
		frames.put(popup, frame);
		canvas.save();
		canvas.translate(frame.left, frame.top);
		decor.draw(canvas);
		canvas.restore();
	}

	private static int spec(int size, int screen) {
		if (size == android.view.ViewGroup.LayoutParams.MATCH_PARENT) {
			return View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.EXACTLY);
		}
		if (size == android.view.ViewGroup.LayoutParams.WRAP_CONTENT) {
			return View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST);
		}
		return View.MeasureSpec.makeMeasureSpec(Math.min(size, screen), View.MeasureSpec.EXACTLY);
	}

	/** The request code of each screen that was started for a result. */
	private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();

	/**
	 * The request code with which the screen on top started the intent for a result (taken as it
	 * starts, before the new screen changes its intent); null if it wants none.
	 */
	private Integer requestCode(Intent intent) {
		if (shown.isEmpty()) {
			return null;
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult started;
		while ((started = shadowOf(shown.peek().get()).getNextStartedActivityForResult()) != null) {
			if (started.intent == intent || (intent.getComponent() != null
					&& new Intent(started.intent).setComponent(intent.getComponent()).filterEquals(intent))) {
				return started.requestCode;
			}
		}
		return null;
	}

	/** Where each dialog's and popup's window was last drawn on the screen. */
	private static final java.util.Map<Object, android.graphics.Rect> frames = new java.util.WeakHashMap<>();
	/** The options menu (or submenu) open on the screen menuOwner; null when none is open. */
	private android.view.Menu menu;
	private com.android.internal.view.menu.MenuBuilder menuRoot;
	private Activity menuOwner;
	private static final java.util.regex.Pattern POINT = java.util.regex.Pattern.compile("(.*)@(\\d+)x(\\d+)(?:-(\\d+)x(\\d+))?");

	/**
	 * As a device does at the process start: each content provider that the manifest declares is
	 * created and answers under each of its authorities.
	 */
	private static void createProviders() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		android.content.pm.ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PROVIDERS).providers;
		for (int i = 0; providers != null && i < providers.length; i++) {
			android.content.pm.ProviderInfo info = providers[i];
			Class<? extends android.content.ContentProvider> cls;
			try {
				cls = Class.forName(info.name).asSubclass(android.content.ContentProvider.class);
			} catch (ClassNotFoundException e) {
				System.out.println("start: the provider " + info.name + " is not in the build");
				continue;
			}
			android.content.ContentProvider provider = Robolectric.buildContentProvider(cls).create(info).get();
			for (String authority : info.authority.split(";")) {
				org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(authority, provider);
			}
		}
	}

	/**
	 * Runs the main looper for that much of the device's time, each task at its time. As on a device,
	 * a task's run takes time (a tenth of a millisecond here), so work that reposts itself at once
	 * (an animation's next step) sees the clock move and comes to its end.
	 */
	private static void run(long ms) {
		startServices();
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = android.os.SystemClock.uptimeMillis() + ms;
		for (int tasks = 1;; tasks++) {
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next > end || (next == 0 && looper.isIdle())) {
				break;
			}
			looper.runOneTask();
			if (tasks % 10 == 0) {
				org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			}
		}
		long now = android.os.SystemClock.uptimeMillis();
		if (now < end) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(end - now));
		}
		toasts();
	}

	/** The toasts printed so far. */
	private static int toasts;

	/** Prints the text of each toast shown since the last look, as the user reads it on the screen. */
	private static void toasts() {
		List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			android.widget.Toast toast = shown.get(toasts);
			Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text");
			if (text == null && toast.getView() != null) {
				List<String> texts = new java.util.ArrayList<>();
				texts(toast.getView(), texts);
				text = String.join(" ", texts);
			}
			System.out.println("start: toast \"" + text + "\"");
		}
	}

	/** The texts that the text views under the view show. */
	private static void texts(View view, List<String> texts) {
		if (view instanceof android.widget.TextView) {
			texts.add(String.valueOf(((android.widget.TextView) view).getText()));
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The program's services that were started and have not stopped themselves, by class name. */
	private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
			new java.util.HashMap<>();
	private static int startId;

	/**
	 * As a device does, a start of one of the program's own services (each that the manifest
	 * declares) reaches that service: created on its first start, it gets each start's command; one
	 * that has stopped itself is destroyed, and the next start creates it again.
	 */
	private static void startServices() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		for (java.util.Iterator<org.robolectric.android.controller.ServiceController<? extends android.app.Service>> running =
				services.values().iterator(); running.hasNext();) {
			org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = running.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				running.remove();
			}
		}
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			ResolveInfo info = app.getPackageManager().resolveService(started, 0);
			if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
				System.out.println("start: no service of the program takes " + describe(started));
				continue;
			}
			System.out.println("start: service " + info.serviceInfo.name + " " + started);
			org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(info.serviceInfo.name);
			try {
				if (service == null) {
					service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), started).create();
					services.put(info.serviceInfo.name, service);
				}
			} catch (ClassNotFoundException e) {
				System.out.println("start: the service " + info.serviceInfo.name + " is not in the build");
				continue;
			}
			service.withIntent(started).startCommand(0, ++startId);
		}
	}

	/** Whether the screen (or the program) has started another screen that the start has not followed yet. */
	private static boolean startedSomething(Activity activity) {
		return shadowOf(activity).peekNextStartedActivity() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	/** Prints what an intent that no screen of the program takes offers (the system chooser's, say). */
	private static void offered(Intent intent) {
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("start: the system chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE)
					+ "\" is offered " + (target == null ? "nothing" : describe(target)));
		} else {
			System.out.println("start: no screen of the program takes " + describe(intent) + " (another app's would)");
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder("action " + intent.getAction() + ", type " + intent.getType());
		if (intent.getData() != null) {
			text.append(", data ").append(intent.getData());
		}
		android.os.Bundle extras = intent.getExtras();
		for (String key : extras == null ? java.util.Collections.<String>emptySet() : extras.keySet()) {
			text.append(", ").append(key.replace("android.intent.extra.", "")).append(' ').append(extras.get(key));
		}
		return text.toString();
	}

	/**
	 * What a tap is for may show a moment later (the PDF viewer's font prompt, a second after the
	 * page is drawn): the screen works on (a dialog it shows then is saved) and the tap is tried
	 * once more.
	 */
	private boolean actLater(Activity activity, String what) throws InterruptedException {
		android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		settle();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != before && dialog != null && dialog.isShowing()) {
			save(activity);
		}
		return act(activity, what);
	}

	/**
	 * The user's hand beyond a plain tap: "menu" opens the options menu, whose shown items (and then
	 * a submenu's) are chosen by title; "long:A" presses A long (a view of id A or the list row that
	 * shows A); "type:TEXT" and "enter" are the soft keyboard's on the focused view; "ID@XxY" taps
	 * the view of id ID at X,Y in it ("@XxY": that point of the screen), "double:ID@XxY" taps twice,
	 * "long:ID@XxY" presses there long and "drag:ID@XxY-XxY" drags from one point to the other.
	 * Else a tap as tap() makes it.
	 */
	private boolean act(Activity activity, String what) throws InterruptedException {
		if (menu != null && menuOwner != activity) {
			menu = null;
		}
		if (what.equals("menu")) {
			return openMenu(activity);
		}
		if (menu != null) {
			return chooseMenuItem(what);
		}
		if (what.startsWith("type:")) {
			return type(activity, what.substring(5));
		}
		if (what.equals("enter")) {
			return enter(activity);
		}
		if (what.equals("selectall")) {
			return selectAll(activity);
		}
		String gesture = "tap";
		int colon = what.indexOf(':');
		if (colon > 0 && java.util.Arrays.asList("long", "double", "drag").contains(what.substring(0, colon))) {
			gesture = what.substring(0, colon);
			what = what.substring(colon + 1);
		}
		java.util.regex.Matcher point = POINT.matcher(what);
		if (point.matches() && (point.group(4) == null ? !gesture.equals("drag") : gesture.equals("drag") || gesture.equals("long"))) {
			return touch(activity, gesture, point);
		}
		if (gesture.equals("long")) {
			return longPress(activity, what);
		}
		return gesture.equals("tap") && tap(activity, what);
	}

	/** The window's own options menu (the one its action bar shows), prepared as the overflow opens it. */
	private boolean openMenu(Activity activity) {
		android.view.Menu built = OptionsPanel.open(activity);
		if (built == null || !built.hasVisibleItems()) {
			System.out.println("start: the screen has no options menu");
			return false;
		}
		menu = built;
		menuRoot = (com.android.internal.view.menu.MenuBuilder) built;
		menuOwner = activity;
		System.out.println("start: menu " + titles(menu));
		return true;
	}

	/** The shown item of the open menu with that title (letter case ignored), as the panel chooses it. */
	private boolean chooseMenuItem(String what) {
		android.view.MenuItem item = null;
		for (int i = 0; i < menu.size() && item == null; i++) {
			if (menu.getItem(i).isVisible() && title(menu.getItem(i)).equalsIgnoreCase(what)) {
				item = menu.getItem(i);
			}
		}
		if (item == null || !item.isEnabled()) {
			System.out.println("start: the menu shows no " + (item == null ? "" : "enabled ") + "item " + what + ": "
					+ titles(menu));
			return false;
		}
		System.out.println("start: tap " + what + " in the menu");
		com.android.internal.view.menu.MenuBuilder holder = (com.android.internal.view.menu.MenuBuilder) menu;
		menu = item.hasSubMenu() ? item.getSubMenu() : null;
		// the window's path: the item goes to the window and so to the screen; a leaf closes the menu
		holder.performItemAction(item, 0);
		if (menu != null) {
			System.out.println("start: submenu " + titles(menu));
		}
		return true;
	}

	/** Back closes the menu open on the screen; false if none is. */
	private boolean closeMenu(Activity activity) {
		if (menu == null || menuOwner != activity) {
			return false;
		}
		System.out.println("start: back closes the menu");
		menu = null;
		menuRoot.close();
		return true;
	}

	private static String title(android.view.MenuItem item) {
		return String.valueOf(item.getTitle()).replaceAll("(\\.\\.\\.|\u2026)$", "");
	}

	private static List<String> titles(android.view.Menu menu) {
		List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(title(menu.getItem(i)) + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
			}
		}
		return titles;
	}

	/** Draws the open menu's shown items as the panel shows them, at the top right of the screen. */
	private void drawMenu(Activity activity, Canvas canvas, int width) {
		if (menu == null || menuOwner != activity) {
			return;
		}
		float dp = activity.getResources().getDisplayMetrics().density;
		android.widget.LinearLayout panel = new android.widget.LinearLayout(activity);
		panel.setOrientation(android.widget.LinearLayout.VERTICAL);
		android.graphics.drawable.GradientDrawable frame = new android.graphics.drawable.GradientDrawable();
		frame.setColor(android.graphics.Color.WHITE);
		frame.setStroke(Math.round(dp), android.graphics.Color.GRAY);
		panel.setBackground(frame);
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				android.widget.TextView row = new android.widget.TextView(activity);
				row.setText(title(item) + (item.hasSubMenu() ? "  \u25b8" : ""));
				row.setTextSize(16);
				row.setTextColor(item.isEnabled() ? android.graphics.Color.BLACK : android.graphics.Color.LTGRAY);
				row.setPadding(Math.round(16 * dp), Math.round(10 * dp), Math.round(16 * dp), Math.round(10 * dp));
				panel.addView(row);
			}
		}
		int w = width * 2 / 3;
		panel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		panel.layout(0, 0, w, panel.getMeasuredHeight());
		canvas.save();
		canvas.translate(width - w - 4 * dp, 4 * dp);
		panel.draw(canvas);
		canvas.restore();
	}

	/** The dialog shown over the screen; null if none. */
	private static android.app.Dialog shownDialog(Activity activity) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && (owner(dialog) == activity || owner(dialog) == null) ? dialog : null;
	}

	/** The shown view of that resource id, in the dialog shown (which takes the touch) or else on the screen; null if none. */
	private static View shownView(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0) {
			return null;
		}
		android.widget.PopupWindow popup = shownPopup(activity);
		View view = popup == null ? null : popup.getContentView().getRootView().findViewById(id);
		android.app.Dialog dialog = shownDialog(activity);
		if ((view == null || !view.isShown()) && dialog != null) {
			view = dialog.findViewById(id);
		}
		if ((view == null || !view.isShown()) && dialog == null) {
			view = activity.findViewById(id);
		}
		return view != null && view.isShown() ? view : null;
	}

	/** The laid-out list row that shows the text, in the dialog shown (which takes the touch) or else on the screen; null if none. */
	private static View shownRow(Activity activity, String text) {
		android.widget.PopupWindow popup = shownPopup(activity);
		View row = popup == null ? null : listRow(popup.getContentView().getRootView(), text);
		android.app.Dialog dialog = shownDialog(activity);
		row = row != null || dialog == null ? row : listRow(dialog.getWindow().getDecorView(), text);
		return row != null || dialog != null ? row : listRow(activity.getWindow().getDecorView(), text);
	}

	/** A long press on the view of that id or on the list row that shows the text. */
	private static boolean longPress(Activity activity, String what) {
		View view = shownView(activity, what);
		if (view == null) {
			view = shownRow(activity, what);
		}
		if (view == null) {
			return false;
		}
		System.out.println("start: long press " + what);
		view.performLongClick();
		return true;
	}

	/**
	 * A finger on the touch screen at a point of a view (or of the screen): a tap, a double tap, a
	 * long press or a drag, sent to the window that shows the point as the touch screen sends it,
	 * with the device's time passing between the events.
	 */
	private static boolean touch(Activity activity, String gesture, java.util.regex.Matcher point) {
		View root;
		int[] at = new int[2];
		if (point.group(1).isEmpty()) {
			root = activity.getWindow().getDecorView();
			android.app.Dialog dialog = shownDialog(activity);
			android.graphics.Rect frame = dialog == null ? null : frames.get(dialog);
			int x = Integer.parseInt(point.group(2)), y = Integer.parseInt(point.group(3));
			if (frame != null && frame.contains(x, y)) {
				root = dialog.getWindow().getDecorView();
				at[0] = -frame.left;
				at[1] = -frame.top;
			}
			android.widget.PopupWindow popup = shownPopup(activity);
			frame = popup == null ? null : frames.get(popup);
			if (frame != null && frame.contains(x, y)) {
				root = popup.getContentView().getRootView();
				at[0] = -frame.left;
				at[1] = -frame.top;
			}
		} else {
			View view = shownView(activity, point.group(1));
			if (view == null) {
				return false;
			}
			root = view.getRootView();
			view.getLocationInWindow(at);
		}
		System.out.println("start: " + gesture + " at " + point.group() + " (" + (at[0] + Integer.parseInt(point.group(2)))
				+ "," + (at[1] + Integer.parseInt(point.group(3))) + " in its window)");
		// a touch puts the screen in touch mode
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		float x = at[0] + Integer.parseInt(point.group(2)), y = at[1] + Integer.parseInt(point.group(3));
		long down = android.os.SystemClock.uptimeMillis();
		send(root, down, android.view.MotionEvent.ACTION_DOWN, x, y);
		if (gesture.equals("long")) {
			run(android.view.ViewConfiguration.getLongPressTimeout() + 100);
		} else if (!gesture.equals("drag")) {
			run(50);
		}
		if (point.group(4) != null) {
			// the finger moves to the other point (after a long press: what it picked up)
			float toX = at[0] + Integer.parseInt(point.group(4)), toY = at[1] + Integer.parseInt(point.group(5));
			for (int i = 1; i <= 10; i++) {
				run(16);
				send(root, down, android.view.MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10);
			}
			x = toX;
			y = toY;
		}
		send(root, down, android.view.MotionEvent.ACTION_UP, x, y);
		if (gesture.equals("double")) {
			run(100);
			down = android.os.SystemClock.uptimeMillis();
			send(root, down, android.view.MotionEvent.ACTION_DOWN, x, y);
			run(50);
			send(root, down, android.view.MotionEvent.ACTION_UP, x, y);
		}
		return true;
	}

	private static void send(View root, long down, int action, float x, float y) {
		android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
		event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The focused view of the dialog shown, or else of the screen; null if none. */
	private static View focused(Activity activity) {
		android.app.Dialog dialog = shownDialog(activity);
		View view = dialog == null ? null : dialog.getWindow().getDecorView().findFocus();
		return view != null ? view : activity.getWindow().getDecorView().findFocus();
	}

	/** Text from the soft keyboard, committed through the input connection that the focused view hands it. */
	private static boolean type(Activity activity, String text) {
		View view = focused(activity);
		android.view.inputmethod.InputConnection keyboard = view == null ? null
				: view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
		if (keyboard == null) {
			System.out.println("start: no view that takes typing has the focus");
			return false;
		}
		System.out.println("start: type " + text);
		keyboard.commitText(text, 1);
		return true;
	}

	/** The soft keyboard's Select all: the focused field's whole text is selected (typing replaces it). */
	private static boolean selectAll(Activity activity) {
		View view = focused(activity);
		android.view.inputmethod.InputConnection keyboard = view == null ? null
				: view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
		if (keyboard == null) {
			System.out.println("start: no view that takes typing has the focus");
			return false;
		}
		System.out.println("start: select all");
		return keyboard.performContextMenuAction(android.R.id.selectAll);
	}

	/** The soft keyboard's Enter key, to the focused view (or to the window when no view takes typing). */
	private static boolean enter(Activity activity) {
		View view = focused(activity);
		android.view.inputmethod.InputConnection keyboard = view == null ? null
				: view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
		System.out.println("start: enter");
		int flags = android.view.KeyEvent.FLAG_SOFT_KEYBOARD | android.view.KeyEvent.FLAG_KEEP_TOUCH_MODE;
		long now = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP }) {
			android.view.KeyEvent key = new android.view.KeyEvent(now, now, action, android.view.KeyEvent.KEYCODE_ENTER, 0, 0, -1, 0, flags);
			if (keyboard != null) {
				keyboard.sendKeyEvent(key);
			} else if (shownDialog(activity) != null) {
				shownDialog(activity).dispatchKeyEvent(key);
			} else {
				activity.dispatchKeyEvent(key);
			}
		}
		return true;
	}
}
