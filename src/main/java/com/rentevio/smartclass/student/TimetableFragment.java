/*
 * Shows the week's timetable as a table and highlights the current period of today. onStart asks
 * the account manager for the timetable and builds the grid on the UI thread. updateCurrentCourse
 * then runs again on every minute tick while the fragment is resumed, and on client changes; it
 * reads the periods and courses fields set by setTimetable. Row 0 holds the date and the weekday
 * names, column 0 holds the periods, and courses is indexed by day, then by period.
 */
package com.rentevio.smartclass.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rentevio.smartclass.student.account.AccountManager;
import com.sddkt.smartclass.student.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimetableFragment extends BaseFragment
{
	private TableLayout timetable;

	private TextView courseLabel;

	private TextView timeLabel;

	private CoursePeriod[] periods;

	private String[][] courses;

	private View activeCell;

	/**
	 * Registered in onResume and unregistered in onPause, so the highlight refreshes only while
	 * the fragment is visible.
	 */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCurrentCourse();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final String tag = getTag();
		// The tag picks the simple layout; any other tag, or no tag, gives the full layout.
		final boolean simpleStyle = tag != null && "Timetable.Style.Simple".equals(tag);
		final View rootView = inflater.inflate(simpleStyle ? R.layout.fragment_timetable_simple : R.layout.fragment_timetable, container, false);
		timetable = rootView.findViewById(R.id.timetable);
		courseLabel = rootView.findViewById(R.id.courseLabel);
		// Either label can be missing from a layout and so be null; updateCurrentCourse checks
		// both before using them.
		timeLabel = rootView.findViewById(R.id.timeLabel);
		return rootView;
	}

	@Override
	protected void onClientChanged(StudentClient client)
	{
		super.onClientChanged(client);
		updateCurrentCourse();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		final AccountManager am = AccountManager.getInstance();
		am.getTimetable(new AccountManager.SessionListener()
		{
			@Override
			public void onTimetable(final CoursePeriod[] periods, final String[][] courses)
			{
				// Views may only be changed on the UI thread, so the grid is built through
				// runOnUiThread.
				TimetableFragment.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setTimetable(periods, courses);
					}
				});
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		getContext().registerReceiver(timeTickReceiver, filter);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getContext().unregisterReceiver(timeTickReceiver);
	}

	/**
	 * x is the 1-based period row and y the 1-based weekday column, and 0 means none. Body cells
	 * are enabled only in column y, and only the cell at (x, y) is activated. For example,
	 * Wednesday in the second period gives x = 2 and y = 3.
	 */
	private void highlightCell(final int x, final int y)
	{
		if (activeCell != null)
		{
			activeCell.setActivated(false);
			activeCell = null;
		}
		final int rowCount = timetable.getChildCount();
		// Row 0 and column 0 are headers and are skipped.
		for (int i = 1; i < rowCount; i++)
		{
			final TableRow row = (TableRow) timetable.getChildAt(i);
			for (int j = 1; j < row.getChildCount(); j++)
			{
				final View cell = row.getChildAt(j);
				boolean enabled = y == j;
				cell.setEnabled(enabled);
			}
		}
		if (x > 0 && y > 0)
		{
			final TableRow row = (TableRow) timetable.getChildAt(x);
			// A column past the end of the row, such as Sunday in a five-day table, activates
			// nothing.
			if (y < row.getChildCount())
			{
				final View cell = row.getChildAt(y);
				cell.setActivated(true);
				activeCell = cell;
			}
		}
	}

	private void addCell(LayoutInflater inflater, TableRow row, int resource, String text)
	{
		final TextView txt = (TextView) inflater.inflate(resource, row, false);
		txt.setText(text);
		row.addView(txt);
	}

	private void setTimetable(CoursePeriod[] periods, String[][] courses)
	{
		// The old cells are removed first, so invalid data leaves an empty grid.
		timetable.removeAllViews();
		// Missing data clears both fields, which makes the label show the empty-timetable text.
		if (courses == null || periods == null || periods.length <= 0)
		{
			this.periods = null;
			this.courses = null;
			updateCurrentCourse();
			return;
		}
		this.periods = periods;
		this.courses = courses;
		final String[] weeks = getResources().getStringArray(R.array.week);

		// At most one day per name in R.array.week, and day 0 must have one entry per period. Only
		// day 0 is checked for length; a shorter later day leaves its last periods empty.
		if (courses.length <= 0 || courses.length > weeks.length || periods.length != courses[0].length)
		{
			Log.e(getClass().getSimpleName(), "课程表数据格式不正确");
			this.periods = null;
			this.courses = null;
			updateCurrentCourse();
			return;
		}
		// Example: 8 periods and 5 days give 9 rows of 6 cells each.
		final int rowCount = 1 + periods.length;
		final int columnCount = 1 + courses.length;
		final LayoutInflater inflater = LayoutInflater.from(timetable.getContext());
		for (int i = 0; i < rowCount; i++)
		{
			final TableRow row = new TableRow(getContext());
			timetable.addView(row);
			for (int j = 0; j < columnCount; j++)
			{
				final int resId;
				final String txt;
				if (j == 0 && i == 0)
				{
					resId = R.layout.timetable_item_origin;
					txt = getDateText();
				}
				else if (j == 0)
				{
					resId = R.layout.timetable_item_y_axis;
					txt = periods[i - 1].toString();
				}
				else if (i == 0)
				{
					resId = R.layout.timetable_item_x_axis;
					txt = weeks[j - 1];
				}
				else
				{
					resId = R.layout.timetable_item;
					// A day shorter than day 0 gets null for its missing periods, which shows as
					// an empty cell.
					txt = i - 1 < courses[j - 1].length ? courses[j - 1][i - 1] : null;
				}
				addCell(inflater, row, resId, txt);
			}
		}
		updateCurrentCourse();
	}

	private void updateCurrentCourse()
	{
		if (periods != null)
		{
			final Calendar cal = Calendar.getInstance();
			final int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
			final int minute = cal.get(Calendar.MINUTE);
			int x = 0;
			// The first period that contains the current time wins; x stays 0 outside every
			// period.
			for (int i = 0; i < periods.length; i++)
			{
				if (periods[i].contains(hourOfDay, minute))
				{
					x = i + 1;
					break;
				}
			}
			// Calendar counts Sunday as 1 through Saturday as 7; this remaps Monday to column 1
			// through Sunday to column 7.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
			if (dayOfWeek == 0)
			{
				dayOfWeek = 7;
			}
			highlightCell(x, dayOfWeek);
			if (courseLabel != null && timeLabel != null)
			{
				// The rest text is shown outside every period, on a day that has no column, or in
				// a period that the day has no entry for.
				if (x <= 0 || dayOfWeek - 1 >= courses.length || x > courses[dayOfWeek - 1].length)
				{
					courseLabel.setText(R.string.timetable_time_to_rest);
					timeLabel.setVisibility(View.GONE);
				}
				else
				{
					courseLabel.setText(courses[dayOfWeek - 1][x - 1]);
					timeLabel.setText(periods[x - 1].toString());
					timeLabel.setVisibility(View.VISIBLE);
				}
			}
		}
		else if (courseLabel != null && timeLabel != null)
		{
			courseLabel.setText(R.string.timetable_empty);
			timeLabel.setVisibility(View.GONE);
		}
	}

	private String getDateText()
	{
		// Formats today's date in the default locale's medium style for the corner cell.
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(Calendar.getInstance().getTime());
	}
}
