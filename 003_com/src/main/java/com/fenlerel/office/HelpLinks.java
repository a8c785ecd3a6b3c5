package com.fenlerel.office;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.registration.RegistrationDialog;

public class HelpLinks
{
  public static String getHelpUrl(Context context, String page)
  {
    // Positional specifiers 1 to 5, 7 and 8 are used; index 6 is not.
    // The system property "com.fenlerel.office.helpUrl" points the pages at another server.
    return RegistrationDialog.buildRequestQuery(context,
        System.getProperty("com.fenlerel.office.helpUrl", "http://help.example/suite/android/help/") + page
        + "?lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&version_name=%7$s&channel=%8$s",
        "");
  }

  public static Intent createHelpIntent(Context context, String page)
  {
    String url = getHelpUrl(context, page);
    // Returns a plain view intent; the caller starts it.
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setData(Uri.parse(url));
    return intent;
  }
}
