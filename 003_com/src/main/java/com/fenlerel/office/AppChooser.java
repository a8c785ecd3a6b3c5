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

/**
 * Dialog listing activities to print with, plus a fixed footer row that opens the print activity.
 */
public class AppChooser
  implements AdapterView.OnItemClickListener
{
  private Activity activity;
  private AlertDialog dialog;
  private ListView listView;
  private Intent intent;

  public AppChooser(Activity paramActivity, Intent intent, List<ResolveInfo> paramList)
  {
    this.activity = paramActivity;
    this.intent = intent;
    buildDialog(paramActivity, paramList);
  }

  private void buildDialog(Context paramContext, List<ResolveInfo> paramList)
  {
    AlertDialog.Builder localBuilder = ThemedAlertDialog.createBuilder(paramContext);
    // Views are inflated with the dialog's themed context so they match its look.
    Context localContext = ThemedAlertDialog.getThemedContext(paramContext, localBuilder);
    AppListAdapter localAppListAdapter = new AppListAdapter(localContext, paramList);
    LayoutInflater localLayoutInflater = LayoutInflater.from(localContext);
    this.listView = ((ListView)localLayoutInflater.inflate(AppResources.AppLayouts.list, null, false));
    // Inflated with the list as parent for its layout params, but not attached to it.
    View localView = localLayoutInflater.inflate(AppResources.AppLayouts.appListItem, this.listView, false);
    ((ImageView)localView.findViewById(AppResources.AppViewIds.appIcon)).setImageResource(AppResources.AppDrawables.chooserFooterIcon);
    ((TextView)localView.findViewById(AppResources.AppViewIds.appLabel)).setText(AppResources.AppStrings.chooserFooterLabel);
    // The footer is added before setAdapter, which makes the list wrap the adapter in a
    // HeaderViewListAdapter; getListAdapter depends on that.
    this.listView.addFooterView(localView);
    this.listView.setAdapter(localAppListAdapter);
    this.listView.setOnItemClickListener(this);
    localBuilder.setTitle(AppResources.AppStrings.chooserTitle);
    localBuilder.setView(this.listView);
    this.dialog = localBuilder.create();
  }

  private ArrayAdapter<ResolveInfo> getListAdapter()
  {
    // The cast only holds while the footer exists and the adapter is wrapped.
    return (ArrayAdapter)((HeaderViewListAdapter)this.listView.getAdapter()).getWrappedAdapter();
  }

  public void onItemClick(AdapterView<?> paramAdapterView, View view, int position, long id)
  {
    // The last row is the footer
    if (position == -1 + this.listView.getCount())
    {
      // The footer row hands the original intent to the print activity.
      PrintHelper.startPrintActivity(this.activity, this.intent);
    }
    else
    {
      // With no header rows, list positions equal adapter positions.
      ResolveInfo localResolveInfo = getListAdapter().getItem(position);
      if (localResolveInfo != null)
        PrintHelper.printFromIntent(this.activity, this.intent, localResolveInfo);
    }
    // Closes the dialog after either choice.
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

    public AppListAdapter(Context paramContext, List<ResolveInfo> paramList)
    {
      // The base adapter writes each item's toString into appLabel; getView then overwrites it.
      super(paramContext, AppResources.AppLayouts.appListItem, AppResources.AppViewIds.appLabel, paramList);
      this.packageManager = paramContext.getPackageManager();
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      View localView = super.getView(paramInt, paramView, paramViewGroup);
      ResolveInfo localResolveInfo = getItem(paramInt);
      // Identity test against the shared built-in printer entry, which gets a fixed icon and label
      // instead of values from the package manager.
      if (localResolveInfo == PrintHelper.builtInPrinter)
      {
        ((ImageView)localView.findViewById(AppResources.AppViewIds.appIcon)).setImageResource(AppResources.AppDrawables.builtInAppIcon);
        ((TextView)localView.findViewById(AppResources.AppViewIds.appLabel)).setText(AppResources.AppStrings.builtInAppLabel);
      }
      else
      {
        ((ImageView)localView.findViewById(AppResources.AppViewIds.appIcon)).setImageDrawable(localResolveInfo.loadIcon(this.packageManager));
        ((TextView)localView.findViewById(AppResources.AppViewIds.appLabel)).setText(localResolveInfo.activityInfo.loadLabel(this.packageManager));
      }
      return localView;
    }
  }
}
