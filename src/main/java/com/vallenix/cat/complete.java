/*
 * Screen opened when a test ends; it only displays the complete layout.
 */
package com.vallenix.cat;

import android.app.Activity;
import android.os.Bundle;

public class complete extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete);
	}
}
