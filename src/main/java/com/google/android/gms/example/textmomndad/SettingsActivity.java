/*
 * Edits the mail address and password kept in the "SAVED_VALUES" preferences that MyActivity reads
 * when sending. onCreate shows the stored values. The done button writes both fields back and
 * closes the screen, and the other button hands off to TurnAppLoginOnListener to open the
 * account's security page.
 */
package com.google.android.gms.example.textmomndad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class SettingsActivity extends Activity {

    Button settings_done;
    Button turn_app_login_on;
    RadioButton radio1, radio2, radio3, radio4, radio5;
    String carrierS;
    EditText email1, password1, phone1, phone2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        email1 = (EditText) findViewById(R.id.editemail);
        password1 = (EditText) findViewById(R.id.editpassword);

        // The file name and keys must match those MyActivity reads.
        SharedPreferences userDetails = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
        String gmailaddress = userDetails.getString("email", "");
        if(gmailaddress != null)
        {
            email1.setText(gmailaddress);
        }
        String gpassword = userDetails.getString("password", "");
        if(gpassword != null) {
            password1.setText(gpassword);
        }

        email1 = (EditText) findViewById(R.id.editemail);
        password1 = (EditText) findViewById(R.id.editpassword);

        settings_done = (Button) findViewById(R.id.button4);
        settings_done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                SharedPreferences.Editor editor = userDetails.edit();
                editor.putString("email",  email1.getText().toString());
                editor.putString("password",  password1.getText().toString());

                // commit writes synchronously, so the values are stored before finish closes the
                // screen, and the next send rereads them.
                editor.commit();
                finish();
            }
        });
        // if login to gmail not allowed
        turn_app_login_on = (Button) findViewById(R.id.button3);
        // The listener receives this activity because it needs a Context to start the browser.
        turn_app_login_on.setOnClickListener(new TurnAppLoginOnListener(this));

    }

}
