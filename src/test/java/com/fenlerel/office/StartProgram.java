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
 * taps, in turn, what a user would tap on the screens it reaches: the view of resource id A, or the
 * list item that shows the text A, or the button or popup menu item with the text A of the dialog
 * shown, or (A as ROW:ID) the view of resource id ID in the list row that shows the text ROW. Each screen it reaches (and each after a tap) is saved as a PNG
 * under target/screens/. Not a test: surefire's default names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	private static final int MAX_SCREENS = 8;
	private final File screens = new File(System.getProperty("screens", "target/screens"));
	private final List<String> taps = new java.util.ArrayList<>();
	private int count;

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
		follow(next);
		String open = System.getProperty("open");
		if (open != null && open.length() > 0) {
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
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			settle();
			save(activity);
			// The user's taps that this screen shows, in turn, each followed by its picture.
			while (!taps.isEmpty() && tap(activity, taps.get(0).trim())) {
				taps.remove(0);
				settle();
				save(activity);
			}
			Intent started = nextStarted(activity);
			// An activity may start the next one from its own thread after a real-time wait (the
			// splash sleeps 2.5 s), so wait a few seconds of real time for it.
			for (int i = 0; started == null && i < 50; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				started = nextStarted(activity);
			}
			intent = started == null ? null : explicit(started);
		}
		return activity;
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
		// the dialog or popup menu on screen, over the activity where its window puts it
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			top.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
			top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
			int h = lp.gravity & android.view.Gravity.HORIZONTAL_GRAVITY_MASK;
			int v = lp.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK;
			int x = h == android.view.Gravity.LEFT ? lp.x : h == android.view.Gravity.RIGHT
					? dm.widthPixels - top.getMeasuredWidth() - lp.x : (dm.widthPixels - top.getMeasuredWidth()) / 2;
			int y = v == android.view.Gravity.TOP ? lp.y : v == android.view.Gravity.BOTTOM
					? dm.heightPixels - top.getMeasuredHeight() - lp.y : (dm.heightPixels - top.getMeasuredHeight()) / 2;
			canvas.save();
			canvas.translate(x, y);
			top.draw(canvas);
			canvas.restore();
		}
		File out = new File(screens, String.format("%02d-%s.png", ++count, activity.getClass().getSimpleName()));
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("start: saved " + out);
	}
}
