// Stand-in for the watch SDK's registration information: what an extension tells the host apps about itself.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class g {

    /** The extension's name, configuration activity and the control API level it needs. */
    public abstract ContentValues getExtensionRegistrationConfiguration();
}
