/*
 * Stand-in for the Android support library's compat activity, which no registry here serves.
 * Only the member the app calls: a(Toolbar) makes the toolbar the activity's action bar.
 */
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class u extends Activity {

	public void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}
}
