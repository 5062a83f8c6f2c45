/*
 * Handles the callback Android's share chooser sends once a target is picked. On API 22 and above
 * it reads the chosen component and reports its package name as a "share" analytics event; on
 * older systems, or when no component is present, it only logs.
 */
package com.LorsaLin.shamdo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ShareLinkBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainActivity.logMessage("ShareLinkBroadcastReceiver.onReceive");
        ComponentName clickedComponent = null;
        //"android.intent.extra.CHOSEN_COMPONENT" was added in API level 22.
        if(Build.VERSION.SDK_INT >= 22)
          clickedComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if(clickedComponent != null)
        {
            String appPackage = clickedComponent.getPackageName();
            MainActivity.logMessage("ShareLinkBroadcastReceiver.onReceive " + appPackage);
            FirebaseProxy.analyticsCustomEvent("share", "share_link_app_package", appPackage);
        }
    }
}
