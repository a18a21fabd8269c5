/*
 * Robolectric test that the package's launch intent opens dashboard, and that pressing start with
 * typed ids starts response carrying those ids as the testid and eventid extras.
 */
package com.vallenix.cat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class dashboardTest
{
	@Test
	public void startOpensTheTestWithTheTypedIds()
	{
		// The intent comes from the manifest's launcher entry, so this fails if dashboard stops
		// being the entry screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.vallenix.cat");
		assertEquals(dashboard.class.getName(), launch.getComponent().getClassName());
		dashboard screen = Robolectric.buildActivity(dashboard.class, launch).setup().get();

		((EditText) screen.findViewById(R.id.dashboardtestid)).setText("1");
		((EditText) screen.findViewById(R.id.dashboardeventid)).setText("7");
		screen.findViewById(R.id.dashboardbtnstart).performClick();

		// Robolectric records the intent passed to startActivity instead of launching it, so the
		// extras can be read back here.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(response.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra("testid"));
		assertEquals("7", started.getStringExtra("eventid"));
	}
}
