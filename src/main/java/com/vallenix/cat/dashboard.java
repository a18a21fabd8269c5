/*
 * Entry screen with two text fields and a start button. Pressing start opens the response activity
 * and passes the typed texts as the string extras testid and eventid, which response reads to load
 * the test.
 */
package com.vallenix.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class dashboard extends Activity
{
	EditText testid, eventid;
	Button btnstart;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		testid = (EditText) findViewById(R.id.dashboardtestid);
		eventid = (EditText) findViewById(R.id.dashboardeventid);

		btnstart = (Button) findViewById(R.id.dashboardbtnstart);
		btnstart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The texts are read when the button is clicked and sent as typed, even when
				// empty, because nothing here checks them.
				Intent i = new Intent(dashboard.this, response.class).putExtra("testid", testid.getText().toString()).putExtra("eventid", eventid.getText().toString());
				startActivity(i);
			}
		});
	}
}
