package com.fenlerel.office;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The device's part of the options menu: the window's own menu (its options panel, whose menu the
 * action bar also shows), prepared as the window prepares it when the user opens the overflow. An
 * item is chosen on it as the panel chooses it: {@code performIdentifierAction} or
 * {@code performItemAction} on that menu, which hands the item to the window and so to the screen.
 */
public final class OptionsPanel {
	private OptionsPanel() {
	}

	/** The window's options menu, prepared; null if the screen shows none. */
	public static Menu open(Activity activity) {
		Window window = activity.getWindow();
		try {
			// the invalidation the window has posted runs before the user's tap, as on a device
			Method pending = window.getClass().getDeclaredMethod("doPendingInvalidatePanelMenu");
			pending.setAccessible(true);
			pending.invoke(window);
			Method panel = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
			panel.setAccessible(true);
			Object state = panel.invoke(window, Window.FEATURE_OPTIONS_PANEL, true);
			// prepared afresh, as the window prepares its options panel for each opening (the menu
			// key's path); the overflow button alone would show the menu as last prepared
			Field prepared = state.getClass().getDeclaredField("isPrepared");
			prepared.setAccessible(true);
			prepared.setBoolean(state, false);
			Method prepare = window.getClass().getMethod("preparePanel", state.getClass(), KeyEvent.class);
			if (!(Boolean) prepare.invoke(window, state, null)) {
				return null;
			}
			Field menu = state.getClass().getDeclaredField("menu");
			menu.setAccessible(true);
			return (Menu) menu.get(state);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("the window has no options panel", e);
		}
	}

	/**
	 * The item of that id as the user reaches it in the open menu: an item of a submenu after a tap
	 * on the title of each submenu on its way, which the screen gets as an item too. Null if the menu
	 * has none.
	 */
	public static MenuItem reach(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem top = menu.getItem(i);
			if (top.getItemId() == id) {
				break;
			}
			if (top.hasSubMenu() && top.getSubMenu().findItem(id) != null) {
				((MenuBuilder) menu).performItemAction(top, 0);
				reach(top.getSubMenu(), id);
				break;
			}
		}
		return menu.findItem(id);
	}
}
