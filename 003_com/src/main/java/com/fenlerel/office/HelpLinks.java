package com.fenlerel.office;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.registration.RegistrationDialog;

public class HelpLinks
{
  public static String getHelpUrl(Context paramContext, String paramString)
  {
    // Positional specifiers 1 to 5, 7 and 8 are used; index 6 is not.
    // The system property "com.fenlerel.office.helpUrl" points the pages at another server.
    return RegistrationDialog.buildRequestQuery(paramContext,
        System.getProperty("com.fenlerel.office.helpUrl", "http://help.example/suite/android/help/") + paramString
        + "?lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&version_name=%7$s&channel=%8$s",
        "");
  }

  public static Intent createHelpIntent(Context paramContext, String paramString)
  {
    String str = getHelpUrl(paramContext, paramString);
    // Returns a plain view intent; the caller starts it.
    Intent localIntent = new Intent("android.intent.action.VIEW");
    localIntent.setData(Uri.parse(str));
    return localIntent;
  }
}
