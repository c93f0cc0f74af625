/*
 * Click listener that opens the account's app-access security page in a browser. It starts the
 * view intent from the SettingsActivity it was given, since a listener has no Context of its own.
 */
package com.google.android.gms.example.textmomndad;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class TurnAppLoginOnListener implements View.OnClickListener {

    final SettingsActivity settingsActivity;

    TurnAppLoginOnListener(SettingsActivity settingsActivity) { this.settingsActivity = settingsActivity; }

    @Override
    public void onClick(View view)
    {
        Uri uriUrl = Uri.parse("https://www.google.com/settings/security/lesssecureapps" );
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        settingsActivity.startActivity(launchBrowser);
    }
}
