package com.fenlerel.office.excel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs in Android's order (for every test, through robolectric.properties):
 * Activity.showDialog creates the dialog once (onCreateDialog, then the dialog's own onCreate),
 * then on every show calls onPrepareDialog and show. Robolectric's
 * ShadowActivity leaves the dialog's onCreate to show(), after onPrepareDialog (so a prepare step
 * that fills the dialog's views finds none), and prepares a dialog only the first time.
 */
@Implements(Activity.class)
public class AndroidDialogOrder extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null)
				return false;
			dialog.create();
			dialogs.put(id, dialog);
		}
		// on every show, as Android does
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
				ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
