/*
 * Robolectric tests of the student's file features, each run against a Classroom opened with
 * try-with-resources. Console "files" commands download into FileManager.DIR_DOWNLOAD, the
 * download screen lists the tasks with their state, and My files (FileBrowser) lists, filters,
 * opens, deletes and clears what is there. The helpers read rows from the download dialog's
 * RecyclerView, or names from the browser ListView's adapter, and write or read UTF-8 text files.
 * Tests that need a known set of files first delete the download folder, because its location
 * stays the same for every test of the class.
 */
package com.rentevio.smartclass.student.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.test.ImageBrowserActivity;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.stuapp.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * FileManager fixes its folders, and FileProvider its roots, at first use, once per Robolectric
 * sandbox, while each test gets a files folder of its own: these tests run in a sandbox of their
 * own (a package name in the sandbox's key, with no classes in it), so FileManager's folders lie in
 * the files folder of the first of them; the test that opens a file through the file provider has
 * a sandbox to itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rentevio.smartclass.student.file.sandbox.files")
public class FilesTest {

    @Test
    @Config(instrumentedPackages = "com.rentevio.smartclass.student.file.sandbox.provider")
    public void teacherFilesDownloadShowInDownloadsAndMyFilesAndOpen() throws Exception {
        try (Classroom room = Classroom.start()) {
            // The files written under "console" in the app's files folder are the ones the console
            // can serve; the command below names them from that root.
            File served = new File(room.app.getFilesDir(), "console");
            write(new File(served, "notes.txt"), "class notes");
            try (FileOutputStream out = new FileOutputStream(new File(served, "pic #1.png"))) {
                // A real 4×4 PNG, so the browser can later decode a bitmap thumbnail from it.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            MainActivity main = Pages.launcher().get();

            // The downloads screen, opened from the main screen, fills in as the files arrive.
            main.findViewById(com.rentevio.smartclass.stuapp.R.id.downloads).performClick();
            FileDownloadActivity downloads = Pages.open(FileDownloadActivity.class).get();
            // "-d week1" puts both files under week1 in the download folder. The second name is
            // percent-encoded: %20 is a space and %23 is '#', which gives "pic #1.png".
            room.console.command("files -d week1 /notes.txt /pic%20%231.png");
            File notes = new File(FileManager.DIR_DOWNLOAD, "week1/notes.txt");
            File pic = new File(FileManager.DIR_DOWNLOAD, "week1/pic #1.png");
            // File.isFile only shows that both files exist; the content check on the next line
            // confirms the text arrived complete.
            Classroom.idleUntil(() -> notes.isFile() && pic.isFile());
            assertEquals("class notes", read(notes));
            // The screen reads the tasks again every 2 s.
            Classroom.advanceUntil(() -> row(downloads, "notes.txt") != null
                    && status(downloads, "notes.txt").equals(downloads.getString(R.string.student__task_state_success)));
            assertEquals(downloads.getString(R.string.student__task_state_success), status(downloads, "pic #1.png"));
            // The info column shows the size as Formatter.formatFileSize gives it for this
            // activity's context.
            assertEquals(Formatter.formatFileSize(downloads, notes.length()),
                    ((TextView) row(downloads, "notes.txt").findViewById(R.id.info)).getText().toString());

            // A finished download opens through the file provider in a viewer.
            row(downloads, "notes.txt").performClick();
            // Taken from the application's shadow, because the viewer is started from there.
            Intent view = shadowOf(room.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The MIME type follows from the .txt name, and the data Uri belongs to CFileProvider
            // rather than being a file Uri.
            assertEquals("text/plain", view.getType());
            assertEquals(CFileProvider.AUTHORITY, view.getData().getAuthority());
            // A query with no projection through the provider returns the OpenableColumns display
            // name and the size in bytes.
            try (Cursor c = room.app.getContentResolver().query(view.getData(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("notes.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(notes.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }

            // My files lists the folder; the image in it opens in the image browser; back goes up.
            main.findViewById(com.rentevio.smartclass.stuapp.R.id.myFiles).performClick();
            ActivityController<FileBrowser> browser = Pages.open(FileBrowser.class);
            // Fetched once; later names calls read the same ListView as its adapter changes.
            ListView list = listOf(browser.get());
            // Only week1 exists at the top, since this test's sandbox has a download folder of its
            // own.
            Classroom.idleUntil(() -> names(list).equals("week1"));
            // Clicking the folder row lists its contents, which the next line checks at once.
            list.performItemClick(null, 0, 0);
            assertEquals("notes.txt,pic #1.png", names(list));
            // The image's row shows a thumbnail of it, the text's the file icon.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Classroom.idleUntil(() -> icon(list, 1).getDrawable() instanceof BitmapDrawable);
            // Row 0 is notes.txt, which shows no bitmap.
            assertFalse(icon(list, 0).getDrawable() instanceof BitmapDrawable);
            list.performItemClick(null, 1, 1);
            Intent image = shadowOf(room.app).getNextStartedActivity();
            assertEquals(ImageBrowserActivity.class.getName(), image.getComponent().getClassName());
            assertEquals(Uri.fromFile(pic), image.getData());
            // Inside a folder, back goes up one level and leaves the activity running.
            browser.get().onBackPressed();
            assertEquals("week1", names(list));
            assertFalse(browser.get().isFinishing());
        }
    }

    @Test
    public void fileMissingOnTheConsoleShowsAsFailed() throws Exception {
        try (Classroom room = Classroom.start()) {
            // Without -d the file would land at the top of the download folder; the last check
            // confirms nothing was left there.
            room.console.command("files /missing.txt");
            FileEventHandler handler = room.rc().findEventHandler(FileEventHandler.class);
            // Waits until there is exactly one task and it has failed.
            Classroom.idleUntil(() -> handler.getTasks().size() == 1 && handler.getTasks().get(0).isFailure());
            YKStudent.getInstance().showDownloader(room.app);
            FileDownloadActivity downloads = Pages.open(FileDownloadActivity.class).get();
            assertEquals(downloads.getString(R.string.student__task_state_failure), status(downloads, "missing.txt"));
            assertFalse(new File(FileManager.DIR_DOWNLOAD, "missing.txt").exists());
        }
    }

    @Test
    public void longPressShowsDetailAndDeletesAndClearAllKeepsPartialDownloads() throws Exception {
        try (Classroom room = Classroom.start()) {
            // Clears whatever earlier tests of the class left in the shared download folder.
            FileUtil.deleteFile(FileManager.DIR_DOWNLOAD);
            File a = new File(FileManager.DIR_DOWNLOAD, "a.txt");
            write(a, "aaa");
            write(new File(FileManager.DIR_DOWNLOAD, "week2/b.txt"), "b");
            // A ".tmp" partial download is neither listed nor removed by clear all.
            File partial = new File(FileManager.DIR_DOWNLOAD, "c.txt.tmp");
            write(partial, "c");
            FileBrowser browser = openMyFiles(room);
            ListView list = listOf(browser);
            // The folder comes before the file, and the partial download is hidden.
            assertEquals("week2,a.txt", names(list));

            // A row built by the adapter for position 1 (a.txt) stands in for the view that was
            // long-pressed.
            View row = list.getAdapter().getView(1, null, list);
            PopupMenu menu = longPress(list, row, 1);
            // The download action is hidden for a file that is already on the device.
            assertFalse(menu.getMenu().findItem(R.id.download).isVisible());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.detail));
            // The detail text is formatted with the absolute path, the name and the size in bytes,
            // which is "3" for "aaa".
            assertEquals(browser.getString(R.string.student__file_detail_info, a.getAbsolutePath(), "a.txt", "3"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // A fresh long press, because the first menu was used up by the detail action.
            menu = longPress(list, row, 1);
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
            // Deletion is done away from the caller, so the test waits for the list to drop a.txt.
            Classroom.idleUntil(() -> names(list).equals("week2"));
            assertFalse(a.exists());

            shadowOf(browser).clickMenuItem(R.id.action_clear);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Classroom.idleUntil(() -> names(list).isEmpty());
            // Only the partial download is left: the week2 folder went along with a.txt.
            assertEquals("c.txt.tmp", String.join(",", FileManager.DIR_DOWNLOAD.list()));
            assertTrue(partial.isFile());
        }
    }

    @Test
    public void myFilesHidesApkTmpAndHiddenFilesAndSearchFiltersByName() throws Exception {
        try (Classroom room = Classroom.start()) {
            FileUtil.deleteFile(FileManager.DIR_DOWNLOAD);
            // Mixes an upper-case ".APK", a ".tmp", a dot file and a folder holding only
            // ".nomedia" with names that should show.
            for (String name : new String[]{"Notes.txt", "old-notes.doc", "pic.png", "app.APK", "d.tmp", ".hidden",
                    "media/.nomedia", "week3/notes.txt"}) {
                write(new File(FileManager.DIR_DOWNLOAD, name), "x");
            }
            FileBrowser browser = openMyFiles(room);
            ListView list = listOf(browser);
            // app.APK, d.tmp and .hidden are not shown, and neither is the media folder.
            assertEquals("week3,Notes.txt,old-notes.doc,pic.png", names(list));

            Toolbar toolbar = browser.findViewById(R.id.toolbar);
            SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
            // The padded upper-case query still matches "Notes.txt" and "old-notes.doc". week3
            // drops out because its own name lacks "notes", whatever it holds.
            search.setQuery(" NOTES ", false);
            assertEquals("Notes.txt,old-notes.doc", names(list));
            // An empty query brings back the full listing.
            search.setQuery("", false);
            assertEquals("week3,Notes.txt,old-notes.doc,pic.png", names(list));
        }
    }

    private static FileBrowser openMyFiles(Classroom room) {
        // YKStudent starts the browser, and Pages.open then hands back that started activity.
        YKStudent.getInstance().showMyFiles(room.app);
        return Pages.open(FileBrowser.class).get();
    }

    private static PopupMenu longPress(ListView list, View row, int position) {
        // Calls the listener directly, with id and position both set to the row's position.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // Returns the latest popup menu, so the listener must have shown one.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static View row(FileDownloadActivity activity, String name) {
        // The download list sits in a DownloadDialog fragment tagged with its simple class name.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FileDownloadActivity.DownloadDialog.class.getSimpleName());
        RecyclerView rv = dialog.getDialog().findViewById(R.id.recyclerView);
        // An exact width of 480 and at most 800 in height, then a layout, so rows are bound before
        // they are searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, 800);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.name)).getText().toString())) {
                return child;
            }
        }
        // Null while no row has the name yet; the download test polls for it.
        return null;
    }

    private static String status(FileDownloadActivity activity, String name) {
        return ((TextView) row(activity, name).findViewById(R.id.status)).getText().toString();
    }

    static ListView listOf(FileBrowser browser) {
        // Runs pending main-thread work first, so the list has been loaded when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        LocalFileView view = browser.findViewById(R.id.fileView);
        // The ListView is the first child of LocalFileView.
        return (ListView) view.getChildAt(0);
    }

    private static ImageView icon(ListView list, int position) {
        // The icon is the first child of each row.
        return (ImageView) ((ViewGroup) list.getChildAt(position)).getChildAt(0);
    }

    static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Reads the adapter rather than the child views, so every item counts, laid out or not.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? "," : "").append(((FileInfo) list.getAdapter().getItem(i)).getName());
        }
        return sb.toString();
    }

    static void write(File file, String text) throws IOException {
        // Creates the parent folders for nested names such as "week2/b.txt"; Files.write then
        // creates or truncates the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
