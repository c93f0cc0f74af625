/*
 * Runs the same Robolectric UI tests once for each app listed by apps(), with that app's main and
 * settings activities and its poll interval. Before each test, LocalGmail starts a local mail
 * server and the test login is stored in the SAVED_VALUES preferences. Tests drive a send by
 * clicking the Send button and a reply by mailing the account from a gateway address. They then
 * join the background threads the apps start and run the main looper, so toasts and the
 * conversation view can be checked synchronously.
 */
package com.google.android.gms.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.gms.example.textmomndad.AboutActivity;
import com.google.android.gms.example.textmomndad.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Each app as a user runs it, against GreenMail in place of Gmail
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AppsTest {

    /**
     * Each row becomes one constructor call; name="{0}" puts the app's label in the test names.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> apps() {
        // The last column is the poll interval in seconds that poll() advances the clock by: 10
        // for Free Text, 5 for Text Mom and Dad.
        return Arrays.asList(new Object[][]{
                {"Free Text", com.google.android.gms.example.freetext.MyActivity.class,
                        com.google.android.gms.example.freetext.SettingsActivity.class, 10},
                {"Text Mom and Dad", com.google.android.gms.example.textmomndad.MyActivity.class,
                        com.google.android.gms.example.textmomndad.SettingsActivity.class, 5}});
    }

    private GreenMail greenMail;
    private final String label;
    private final Class<? extends Activity> main;
    private final Class<? extends Activity> settings;
    private final int pollSeconds;
    private final boolean momAndDad;

    public AppsTest(String label, Class<? extends Activity> main, Class<? extends Activity> settings, int pollSeconds) {
        this.label = label;
        this.main = main;
        this.settings = settings;
        this.pollSeconds = pollSeconds;
        // Tests that differ between the apps branch on this flag, which is true only for the row
        // labelled "Text Mom and Dad".
        this.momAndDad = label.equals("Text Mom and Dad");
    }

    @Before
    public void startGmail() {
        greenMail = LocalGmail.start();
        // Saved before any activity is built, so the settings screen shows these values and sends
        // use them.
        save(LocalGmail.ADDRESS, LocalGmail.PASSWORD);
    }

    @After
    public void stopGmail() {
        greenMail.stop();
    }

    private static void save(String email, String password) {
        // commit writes synchronously, so the next activity or send already sees the values.
        RuntimeEnvironment.getApplication().getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password).commit();
    }

    private Activity start() {
        // setup() takes the activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(main).setup().get();
    }

    @Test
    public void startsFromItsLauncherEntry() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // findFirst().get() throws if the manifest gives the main activity no launcher entry,
        // which fails the test.
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)
                .stream().filter(info -> info.activityInfo.name.equals(main.getName())).findFirst().get();
        Intent intent = launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();

        // The title comes from the toolbar that the activity sets as its action bar.
        assertEquals(label, activity.getActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.textView10));
        assertNotNull(activity.findViewById(R.id.editText));
        assertNotNull(activity.findViewById(R.id.editText2));
        assertEquals("Send", ((TextView) activity.findViewById(R.id.button2)).getText().toString());
        assertTrue(activity.findViewById(R.id.ad_view).isShown());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        Activity activity = start();
        // Runs work queued on the main looper before the toolbar's menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // getNextStartedActivity returns started intents in order, so settings must be checked
        // before About.
        assertEquals(settings.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowSaveAndOpenAppLogin() {
        Activity activity = Robolectric.buildActivity(settings).setup().get();
        EditText email = activity.findViewById(R.id.editemail);
        EditText password = activity.findViewById(R.id.editpassword);
        // Both fields must be filled from the preferences saved in startGmail().
        assertEquals(LocalGmail.ADDRESS, email.getText().toString());
        assertEquals(LocalGmail.PASSWORD, password.getText().toString());

        email.setText("dad@localhost");
        password.setText("changed");
        // button4 must write both fields to the preferences and finish the screen.
        activity.findViewById(R.id.button4).performClick();
        SharedPreferences saved = activity.getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE);
        assertEquals("dad@localhost", saved.getString("email", null));
        assertEquals("changed", saved.getString("password", null));
        assertTrue(activity.isFinishing());

        // button3 must open a browser at the account security page.
        activity.findViewById(R.id.button3).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.google.com/settings/security/lesssecureapps"), browser.getData());
    }

    /**
     * The phone field is filled on every call, so each send goes to the same four gateway
     * addresses.
     */
    private String send(Activity activity, String message) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editText2)).setText("5551234567");
        ((EditText) activity.findViewById(R.id.editText)).setText(message);
        // A snapshot taken before the click lets joinNew wait for exactly the threads the click
        // starts.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        activity.findViewById(R.id.button2).performClick();
        joinNew(running);
        // Runs what the send thread posted back to the main thread, such as its toast, before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sendsTheTextThroughEachGateway() throws Exception {
        Activity activity = start();

        // The message text becomes the mail subject.
        assertEquals("Text sent.", send(activity, "hello"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        // One message with four recipients arrives as four received copies, one per address.
        assertEquals(4, received.length);
        assertEquals("hello", received[0].getSubject());
        assertEquals("5551234567@vtext.com, 5551234567@tmomail.net, 5551234567@txt.att.net, 5551234567@messaging.sprintpcs.com",
                GreenMailUtil.getAddressList(received[0].getAllRecipients()));
        assertEquals("", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        // Only Text Mom and Dad echoes the sent text into the conversation as "Me>".
        assertEquals(momAndDad, conversation(activity).contains("Me>hello\n"));
    }

    @Test
    public void sendFailures() throws Exception {
        Activity activity = start();
        // An empty message gives an empty subject, which Mail.send() rejects without sending.
        assertEquals("Text was not sent.", send(activity, ""));
        assertEquals(0, greenMail.getReceivedMessages().length);

        // The activity was started with the right password, so this failure also shows that each
        // send reads the saved login again.
        save(LocalGmail.ADDRESS, "wrong");
        assertEquals("There was a problem sending the Text.", send(activity, "hello"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    private static String conversation(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textView10)).getText().toString();
    }

    // Lets the clock reach the next poll, then waits for its fetch thread
    private void poll() throws InterruptedException {
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        // Robolectric advances its clock and runs the delayed tasks that fall due within
        // pollSeconds, which fires the app's next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pollSeconds));
        joinNew(running);
    }

    /**
     * Threads that ended before this listing are absent and need no wait; each join is capped at
     * 10 seconds, so a thread that never ends only delays the test.
     */
    private static void joinNew(Set<Thread> running) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                thread.join(10000);
            }
        }
    }

    private void reply(String text) {
        GreenMailUtil.sendTextEmail(LocalGmail.ADDRESS, "5551234567@vtext.com", "", text, ServerSetupTest.SMTP);
    }

    @Test
    public void showsEachReplyOnce() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main).setup();
        Activity activity = controller.get();
        String reply = "5551234567@vtext.com>on my way " + label;
        reply("on my way " + label);

        // Every poll reads the same newest message, yet the conversation must hold it only once
        // after three polls.
        poll();
        poll();
        poll();
        assertEquals(reply + "\n", conversation(activity));

        // A closed screen polls no more
        controller.pause().stop().destroy();
        reply("after closing " + label);
        poll();
        poll();
        // The view still holds only the first reply, because the destroyed activity fetched
        // nothing more.
        assertEquals(reply + "\n", conversation(activity));
    }

    @Test
    public void hidesGmailMessagesInTextMomAndDad() throws Exception {
        Activity activity = start();
        // Text Mom and Dad must leave this message out of the conversation, while Free Text shows
        // it like any reply.
        reply("Gmail security alert " + label);
        poll();
        poll();

        assertEquals(momAndDad ? "" : "5551234567@vtext.com>Gmail security alert " + label + "\n", conversation(activity));
    }
}
