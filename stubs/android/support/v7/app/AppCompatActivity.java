// Stand-in for the support library's AppCompatActivity, which no registry here serves:
// a framework Activity whose toolbar becomes the action bar through the framework.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        // Unlike the support library, this hands the toolbar to the framework's setActionBar.
        setActionBar(toolbar);
    }
}
