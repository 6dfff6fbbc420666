/*
 * Hosts the timetable screen: it inflates the layout, sets the toolbar as the action bar with an
 * up arrow, and puts the activity title in the toolbar's own title view in place of the default
 * title.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sddkt.smartclass.student.R;

public class TimetableActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_activity_timetable);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			final TextView titleView = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
			titleView.setText(getTitle());
		}
	}
}
