/*
 * Opens a URL by asking the package manager which activities can view it, then building one
 * explicit view intent per match. One match is launched directly, several are offered through a
 * system chooser, and no match shows a toast. Both launches carry the new-task flag, so any
 * Context can be passed in.
 */
package com.rallelio.workout.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.rallelio.workout.R;

import java.util.ArrayList;
import java.util.List;

public class BrowserUtils
{
	/**
	 * Opens the given URL in a specific browser application, or a chooser dialog if there are multiple browser apps
	 */
	public static void openInBrowser(String url, Context context)
	{
		Intent viewUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> launchables = pm.queryIntentActivities(viewUrlIntent, 0);
		ArrayList<Intent> chooserIntentsList = new ArrayList<>();
		for (ResolveInfo launchable : launchables)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(viewUrlIntent.getData(),
					viewUrlIntent.getType());
			intent.setPackage(viewUrlIntent.getPackage());
			// Pinning the component makes each intent target exactly one resolved activity, so the
			// chooser lists them as separate entries.
			intent.setComponent(new ComponentName(
					launchable.activityInfo.packageName,
					launchable.activityInfo.name));
			chooserIntentsList.add(intent);
		}
		if (!chooserIntentsList.isEmpty())
		{
			if (chooserIntentsList.size() == 1)
			{
				Intent onlyBrowserIntent = chooserIntentsList.get(0); // Only one browser app on this device
				onlyBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					context.startActivity(onlyBrowserIntent);
				}
				catch (Exception e)
				{
					// A failed launch is logged and reported with a short error toast instead of
					// being thrown to the caller.
					L.e(e);
					Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// The first intent becomes the chooser's main target and is removed from the list
				// so it is not offered twice; for example, three browsers give one target plus two
				// initial intents.
				Intent chooserIntent = Intent.createChooser(chooserIntentsList.remove(0), context.getString(R.string.open_with)); // Default Chooser Intent
				Parcelable[] extraIntents = chooserIntentsList.toArray(new Parcelable[0]);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooserIntent);
			}
		}
		else
		{
			Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
		}
	}

}
