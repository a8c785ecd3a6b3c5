/*
 * Shows a dialog that lists the activities able to take a given intent, followed by one fixed
 * footer row, and acts on the row that is tapped. The constructor builds the list and the dialog
 * at once, and show displays it. A tap on the footer calls PrintHelper.startPrintActivity. A tap
 * on an app row passes that app's ResolveInfo to PrintHelper.printFromIntent. In both cases the
 * dialog is then dismissed. The nested adapter draws each row and gives PrintHelper.builtInPrinter
 * its own icon and label.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

import java.util.List;

public class AppChooser
  implements AdapterView.OnItemClickListener
{
  /**
   * The activity and intent are kept only so they can be handed to PrintHelper when a row is
   * tapped.
   */
  private Activity activity;
  private AlertDialog dialog;
  private ListView listView;
  private Intent intent;

  public AppChooser(Activity activity, Intent intent, List<ResolveInfo> apps)
  {
    this.activity = activity;
    this.intent = intent;
    buildDialog(activity, apps);
  }

  private void buildDialog(Context context, List<ResolveInfo> apps)
  {
    AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
    Context themedContext = ThemedAlertDialog.getThemedContext(context, builder);
    AppListAdapter adapter = new AppListAdapter(themedContext, apps);
    LayoutInflater inflater = LayoutInflater.from(themedContext);
    this.listView = ((ListView)inflater.inflate(AppResources.AppLayouts.list, null, false));
    // The footer reuses the app-row layout, so it looks like an app row. It is inflated against
    // the list for its layout params but is not attached here.
    View footer = inflater.inflate(AppResources.AppLayouts.appListItem, this.listView, false);
    ((ImageView)footer.findViewById(AppResources.AppViewIds.appIcon)).setImageResource(AppResources.AppDrawables.chooserFooterIcon);
    ((TextView)footer.findViewById(AppResources.AppViewIds.appLabel)).setText(AppResources.AppStrings.chooserFooterLabel);
    // Adding a footer makes the ListView wrap the adapter in a HeaderViewListAdapter, and
    // getListAdapter unwraps it again.
    this.listView.addFooterView(footer);
    this.listView.setAdapter(adapter);
    this.listView.setOnItemClickListener(this);
    builder.setTitle(AppResources.AppStrings.chooserTitle);
    builder.setView(this.listView);
    this.dialog = builder.create();
  }

  private ArrayAdapter<ResolveInfo> getListAdapter()
  {
    return (ArrayAdapter)((HeaderViewListAdapter)this.listView.getAdapter()).getWrappedAdapter();
  }

  /**
   * getCount includes the footer. With three apps the count is 4: rows 0 to 2 map straight to
   * adapter items, because there is no header, and position 3 is the footer.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The last row is the footer
    if (position == -1 + this.listView.getCount())
    {
      PrintHelper.startPrintActivity(this.activity, this.intent);
    }
    else
    {
      ResolveInfo info = getListAdapter().getItem(position);
      if (info != null)
        PrintHelper.printFromIntent(this.activity, this.intent, info);
    }
    this.dialog.dismiss();
  }

  public void show()
  {
    if (this.dialog != null)
      this.dialog.show();
  }

  private static class AppListAdapter extends ArrayAdapter<ResolveInfo>
  {
    private PackageManager packageManager;

    public AppListAdapter(Context context, List<ResolveInfo> apps)
    {
      super(context, AppResources.AppLayouts.appListItem, AppResources.AppViewIds.appLabel, apps);
      this.packageManager = context.getPackageManager();
    }

    /**
     * ArrayAdapter's getView fills appLabel from the item's toString, and this method then
     * overwrites that label and the icon. The built-in printer is matched by identity and uses
     * bundled resources instead of PackageManager lookups.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = super.getView(position, convertView, parent);
      ResolveInfo info = getItem(position);
      if (info == PrintHelper.builtInPrinter)
      {
        ((ImageView)view.findViewById(AppResources.AppViewIds.appIcon)).setImageResource(AppResources.AppDrawables.builtInAppIcon);
        ((TextView)view.findViewById(AppResources.AppViewIds.appLabel)).setText(AppResources.AppStrings.builtInAppLabel);
      }
      else
      {
        ((ImageView)view.findViewById(AppResources.AppViewIds.appIcon)).setImageDrawable(info.loadIcon(this.packageManager));
        ((TextView)view.findViewById(AppResources.AppViewIds.appLabel)).setText(info.activityInfo.loadLabel(this.packageManager));
      }
      return view;
    }
  }
}
