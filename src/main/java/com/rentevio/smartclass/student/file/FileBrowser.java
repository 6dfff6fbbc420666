package com.rentevio.smartclass.student.file;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.utils.FileManager;

/**
 * 文件管理器
 */
public class FileBrowser extends BaseActivity {

    /**
     * Index is the tab's child position in the RadioGroup: 0 is the download folder, 1 the
     * drawings folder. Any other index leaves the current fragment and menu untouched.
     */
    private void showTab(int index) {
        Bundle args = new Bundle();
        LocalFileViewFragment fragment = null;
        switch (index) {
            case 0:
                args.putString(LocalFileViewFragment.ARG_ROOT_PATH, FileManager.DIR_DOWNLOAD.getAbsolutePath());
                fragment = new LocalFileViewFragment();
                break;
            case 1:
                args.putString(LocalFileViewFragment.ARG_ROOT_PATH, FileManager.DIR_DRAWING_SNAPSHOT.getAbsolutePath());
                fragment = new LocalFileViewFragment();
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, "content")
                    .commit();
            // A fresh tab always starts unfiltered, so the menu and its search box are recreated.
            invalidateOptionsMenu();
        }
    }

    private void confirmClearAll() {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.student__delete_all_files)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> clearAll())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * 删除本地文件
     */
    private void clearAll() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        // Ignored unless the current fragment is local.
        if (fragment != null && fragment instanceof LocalFileViewFragment) {
            // 删除所有; the view refreshes itself once the files are gone.
            ((LocalFileViewFragment) fragment).deleteFiles();
        }
    }

    /**
     * Filters the files of the current tab by name.
     */
    private void setFilter(String kw) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment instanceof IFilter) {
            ((IFilter) fragment).setFilter(kw);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student__activity_file_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is the action bar, so the options menu below is shown on it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) toolbar.findViewById(R.id.title)).setText(getTitle());

        RadioGroup tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                View checked = group.findViewById(checkedId);
                // Index depends on child order in the layout; any non-tab child placed before the
                // tabs shifts every index.
                final int index = group.indexOfChild(checked);
                // The tab switch is posted so it runs after the check-change callback returns.
                group.post(new Runnable() {
                    @Override
                    public void run() {
                        showTab(index);
                    }
                });
            }
        });
        // Must come after the listener is set, so the initial check loads a tab.
        tabLayout.check(R.id.tab1);
    }

    /**
     * Back first goes up the folders of the current tab.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment instanceof LocalFileViewFragment && ((LocalFileViewFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.student__menu_filebrowser, menu);
        // 搜索: the typed keyword filters as it changes; closing the search box clears it.
        MenuItem search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setFilter(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
            if (fragment instanceof LocalFileViewFragment) {
                ((LocalFileViewFragment) fragment).refresh();
            }
            return true;
        } else if (itemId == R.id.action_clear) {
            confirmClearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
