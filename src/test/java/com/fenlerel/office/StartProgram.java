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

/**
 * The start: plays the device's part under Robolectric. It starts the launcher activity that the
 * manifest names, follows the activities that the program starts, and with -Dopen=FILE sends
 * ACTION_VIEW for FILE to the activity that the manifest registers for it. With -Dtap=A,B,... it
 * taps, in turn, what a user would tap on the screens it reaches (with -Dopen, on the document's
 * screens and after): the view of resource id A, or the list item that shows the text A, or the
 * button or popup menu item with the text A of the dialog shown, or (A as ROW:ID) the view of
 * resource id ID in the list row that shows the text ROW; "back" presses the Back key once the
 * screen has started nothing more, which brings back the screen under it when that screen
 * finishes. The program's own services answer binds as on a device. Each screen it reaches (and
 * each after a tap) is saved as a PNG under target/screens/, with the dialogs it shows on top.
 * Not a test: surefire's default names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	private static final int MAX_SCREENS = 16;
	private final File screens = new File(System.getProperty("screens", "target/screens"));
	private final List<String> taps = new java.util.ArrayList<>();
	private int count;
	/** The screens reached, the one on top first. */
	private final java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> shown =
			new java.util.ArrayDeque<>();
	/** The intent that started each screen, as its starter sent it. */
	private final java.util.Map<Activity, Intent> startedWith = new java.util.HashMap<>();

	@Test
	public void start() throws Exception {
		screens.mkdirs();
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
		// As a device does, a bind to one of the program's own services (each that the manifest
		// declares) reaches that service: Robolectric creates it through its service controller on
		// the first bind, hands its onBind binder to the connection and ends it after the last unbind.
		System.setProperty("robolectric.bindRealServices", "true");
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
		while (intent != null && count < MAX_SCREENS) {
			String name = intent.getComponent().getClassName();
			Class<? extends Activity> cls;
			try {
				cls = (Class<? extends Activity>) Class.forName(name);
			} catch (ClassNotFoundException e) {
				System.out.println("start: " + name + " is not in the build");
				return activity;
			}
			System.out.println("start: " + name + " " + intent);
			// The screen under the new one is covered: paused and stopped, as a device does.
			if (!shown.isEmpty()) {
				shown.peek().pause().stop();
			}
			// The screen gets its own copy of the intent, as the system delivers it.
			shown.push(Robolectric.buildActivity(cls, new Intent(intent)).setup());
			activity = shown.peek().get();
			startedWith.put(activity, intent);
			settle();
			save(activity);
			// The user's taps that this screen shows, in turn, each followed by its picture. Back
			// is pressed once the screen has started nothing more.
			Intent started = null;
			while (!taps.isEmpty()) {
				String what = taps.get(0).trim();
				if (what.equals("back")) {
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
				} else if (activity.isFinishing() || !tap(activity, what)) {
					break;
				}
				taps.remove(0);
				settle();
				save(activity);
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
			shadowOf(Looper.getMainLooper()).idle();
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
			try {
				shadowOf(below).receiveResult(startedWith.get(finished.get()), shadowOf(finished.get()).getResultCode(),
						shadowOf(finished.get()).getResultIntent());
			} catch (NullPointerException notForResult) {
				System.out.println("start: no result handed back: " + notForResult.getMessage());
			}
			controller.resume().postResume();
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
	 * threads (listings, loads) gets a second of real time to come back.
	 */
	private static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Taps the shown view of that resource id, the shown list item with that text or the button with
	 * that text of the dialog shown; false if none.
	 */
	private static boolean tap(Activity activity, String what) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View button = button(dialog.getWindow().getDecorView(), what);
			if (button != null) {
				System.out.println("start: tap " + what + " in the dialog");
				return button.performClick();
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
			View row = id == 0 ? null : listRow(activity.getWindow().getDecorView(), what.substring(0, colon));
			View view = row == null ? null : row.findViewById(id);
			if (view != null) {
				System.out.println("start: tap " + what);
				// a check box has no click listener of its own: its tap toggles it
				view.performClick();
				return true;
			}
		}
		int id = activity.getResources().getIdentifier(what, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		if (view != null && view.isShown()) {
			System.out.println("start: tap " + what);
			return view.performClick();
		}
		return tapListItem(activity.getWindow().getDecorView(), what);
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
		if (view instanceof android.widget.AdapterView && view.isShown()) {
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
		root.draw(canvas);
		// The dialogs that the screen shows, on top of it, in the order they were shown.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && owner(dialog) == activity) {
				draw(dialog, canvas, dm.widthPixels, dm.heightPixels);
			}
		}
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
		android.content.Context context = dialog.getContext();
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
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
}
