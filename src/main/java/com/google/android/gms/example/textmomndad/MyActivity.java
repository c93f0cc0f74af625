/*
 * Sends typed text from the saved mail account to a phone number through carrier email-to-SMS
 * gateways, and keeps a running conversation of received replies and sent texts. onCreate loads
 * saved credentials into static fields, wires the send button and starts a Handler loop. Every
 * five-second tick launches ClientThreadGetMail, which stores fetched text in the static mMessage,
 * then appends that text when it is new and does not contain "Gmail". A successful send appends
 * the sent text prefixed with "Me>". onDestroy removes the posted runnable, which ends the loop.
 */
package com.google.android.gms.example.textmomndad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MyActivity extends AppCompatActivity {

    /**
     * Domain suffixes added to the phone number to form one gateway address per carrier.
     */
    private static final String verizon = "@vtext.com";
    private static final String tmobile = "@tmomail.net";

    private static final String att = "@txt.att.net";
    private static final String sprint = "@messaging.sprintpcs.com";
    private static final String virgin = "@vmobl.com";
    /**
     * These are static, so they outlive one activity instance; onCreate and each send refresh them
     * from preferences, and ClientThreadGetMail reads the address and password.
     */
    private static String gmailaddress = "";
    private static String gmailpassword = "";
    private static String gphone1 = "";
    private static String gphone2 = "";
    private static String gcarrier = "";
    TextView mText, timerTextView;
    EditText mEdit, mEdit2;
    Button sendtextbutton;

    /**
     * mMessage is written by the fetch thread and read by the tick; oldMessage is the last text
     * appended, which lets the tick skip repeats.
     */
    private static String mMessage = "";
    private static String oldMessage = "";
    private AdView mAdView;
    long startTime = 0;
    /**
     * Milliseconds, as postDelayed expects.
     */
    private final int interval = 5000; // 5 seconds
    private Handler handler = new Handler();
    // Polls the mailbox and appends any new non-Gmail message to the conversation view
    private Runnable runnable = new Runnable() {
        public void run() {
            Thread cThread = new Thread(new ClientThreadGetMail());
            // The fetch runs concurrently and the tick does not wait for it, so the check below
            // reads mMessage as it is now; a result arriving later shows on a following tick.
            cThread.start();




            mText = (TextView) findViewById(R.id.textView10);
            // A scrolling movement method lets the view scroll as lines accumulate; it is set
            // again on every tick.
            mText.setMovementMethod(new ScrollingMovementMethod());

                // Texts containing "Gmail" never reach the view and do not update oldMessage, so
                // they are retested each tick. Otherwise, polls returning "hi", "hi", "ok" append
                // "hi" then "ok".
                if (!oldMessage.equals(mMessage) && !mMessage.contains("Gmail")) {
                    oldMessage = mMessage;
                    mText.append(mMessage);
                    mText.append("\n");
                    ringtone();
                }


        // Reposting itself keeps the loop running until onDestroy removes the callback.
        handler.postDelayed(runnable, interval);
        } ;

    } ;

    /**
     * Plays the default notification sound. Exceptions, such as a null Ringtone, are caught and
     * printed, so the tick still reaches its repost.
     */
    public void ringtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // The first tick fires one interval later, after onCreate has loaded the credentials that
        // ClientThreadGetMail uses.
        handler.postDelayed(runnable, interval);

        // The current static values act as defaults, so a missing key keeps what an earlier
        // instance loaded.
        SharedPreferences userDetails = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
        gmailaddress = userDetails.getString("email", gmailaddress);
        gmailpassword = userDetails.getString("password", gmailpassword);
        gphone1 = userDetails.getString("phone1", gphone1);
        gphone2 = userDetails.getString("phone2", gphone2);
        gcarrier = userDetails.getString("carrier", gcarrier);


        mAdView = (AdView) findViewById(R.id.ad_view);


        // The emulator is registered as a test device for this request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        // Sets up the send button
        sendtextbutton = (Button) findViewById(R.id.button2);
        sendtextbutton.setOnClickListener(new sendtext());

        mAdView.loadAd(adRequest);


    }


    // So background threads can "toast"
    public void showToast(final String toast)
    {
        // Posts to the UI thread because toasts must be shown from it; this lets the send thread
        // report failures.
        MyActivity.this.runOnUiThread(new Runnable() {
            public void run()
            {
                Toast.makeText(MyActivity.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }

    // start Options Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // true means handled; unknown ids return false so normal menu handling goes on.
        switch (item.getItemId()) {
            // Consumed with no action.
            case R.id.textView:
                break;
            case R.id.action_settings:
            {
                Intent settings_intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settings_intent, 0);



                break;
            }
            case R.id.about:
            {
                Intent about_intent = new Intent(this, AboutActivity.class);
                startActivityForResult(about_intent, 0);
                break;
            }
            default: return false;
        }

        return true;
        // end Options Menu
    }


    /**
     * Gathers the text and number, rereads the credentials and sends on a worker thread.
     */
    public class sendtext implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // attach to editText
            mEdit = (EditText) findViewById(R.id.editText);
            String email_body_text = mEdit.getText().toString();
            mEdit2 = (EditText) findViewById(R.id.editText2);
            String phone_text = mEdit2.getText().toString();

            // Rereading on each click lets credentials just saved in SettingsActivity take effect
            // on the next send.
            SharedPreferences userDetails = getBaseContext().getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
            gmailaddress = userDetails.getString("email", "");
            gmailpassword = userDetails.getString("password", "");
            gphone1 = userDetails.getString("phone1", "");
            gphone2 = userDetails.getString("phone2", "");
            gcarrier = userDetails.getString("carrier", "");

            Mail m = new Mail(gmailaddress, gmailpassword);

            // Send to the number at each carrier's email-to-SMS gateway
            String[] toArr = {phone_text + verizon, phone_text + tmobile, phone_text + att, phone_text + sprint};


            // With phone text "5551234567", the single message goes to four recipients, each
            // "5551234567" followed by one gateway domain.
            m.setTo(toArr);

            m.setFrom(gmailaddress);
            // The typed text goes as the subject; the body is a fixed ".".
            m.setSubject(mEdit.getText().toString());
            m.setBody(".");
            InputMethodManager in =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(mEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Sends off the main thread, where Android refuses network, then shows the result on it
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // send() runs off the main thread, and its boolean result drives the UI
                        // update posted below.
                        final boolean sent = m.send();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(sent) {
                                    Toast.makeText(MyActivity.this, "Text sent.", Toast.LENGTH_LONG).show();
                                    mText = (TextView) findViewById(R.id.textView10);
                                    mText.setMovementMethod(new ScrollingMovementMethod());

                                    // email_body_text was captured at click time, so the echoed
                                    // "Me>" line matches what was sent even though the field is
                                    // cleared next.
                                    mText.append("Me>" + email_body_text);
                                    mText.append("\n");

                                } else {
                                    Toast.makeText(MyActivity.this, "Text was not sent.", Toast.LENGTH_LONG).show();
                                }
                                // The field is cleared after either outcome, but not when send()
                                // throws, which leaves the text for another try.
                                mEdit.setText("");
                            }
                        });
                    } catch(Exception e) {
                        // An exception skips the posted block, so showToast reports it and the
                        // stack trace is logged under "MailApp".
                        showToast("There was a problem sending the Text.");
                        Log.e("MailApp", "Could not send email", e);
                    }
                }
            }).start();
        }
    }

        /**
         * Runs one fetch and stores the result in the static mMessage for a later tick; on an
         * exception, mMessage keeps its old value.
         */
        class ClientThreadGetMail implements Runnable {
            public void run() {
            Mail m = new Mail(gmailaddress, gmailpassword);
            try {
                mMessage = m.GetMail();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
            }
    }


    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume; the null checks
        // cover a layout without the ad view.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Without this, the self-reposting runnable would keep firing and touching views after the
        // activity is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}
