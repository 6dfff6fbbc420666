package com.rentevio.smartclass.fss.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rentevio.smartclass.core.R;
import com.rentevio.smartclass.fss.FileInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A list of files with an icon, the name, and the size and date of each. Subclasses say what the
 * top level holds ({@link #onListFiles()}) and how a directory is read; a click on a directory
 * opens it, a long press goes to {@link #onItemLongClick(View, FileInfo)}. The items shown can be
 * sorted ({@link #setComparator(Comparator)}) and filtered by name
 * ({@link #setFilterKeywords(String)}).
 */
public abstract class FileView extends FrameLayout {
    /**
     * The items of the current level, unfiltered.
     */
    private final List<FileInfo> items = new ArrayList<>();
    /**
     * The items on screen: those that pass the filter, in the comparator's order.
     */
    private final List<FileInfo> shownItems = new ArrayList<>();
    private FileInfo currentDirectory;
    private Comparator<FileInfo> comparator;
    private String filterKeywords;
    private boolean listed;

    private ListView listView;
    private FileAdapter adapter;

    public FileView(Context context) {
        super(context);
        init();
    }

    public FileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        adapter = new FileAdapter();
        listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(view, adapter.getItem(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            onItemLongClick(view, adapter.getItem(position));
            return true;
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The top level is listed when the view is first attached, so a subclass can be set up after
     * it is created and before anything is read.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!listed) {
            onListFiles();
        }
    }

    /**
     * Lists the top level, through {@link #setData(List)} or {@link #clearData()}.
     */
    protected abstract void onListFiles();

    /**
     * A click opens a directory; subclasses handle files.
     */
    protected void onItemClick(View view, FileInfo item) {
        if (item.isDirectory()) {
            onChangeDirectory(item);
        }
    }

    /**
     * A long press on an item; subclasses show their menu here.
     */
    protected void onItemLongClick(View view, FileInfo item) {
    }

    /**
     * Shows the icon of the item's type. Subclasses that load thumbnails with Glide override this
     * for images and videos; any such load still running for a recycled row is cleared here, so it
     * cannot land on another item.
     */
    protected void onBindFileIcon(ImageView imageView, FileInfo item) {
        Glide.with(imageView.getContext()).clear(imageView);
        switch (item.getType()) {
            case Directory:
                imageView.setImageResource(R.mipmap.core__file_type_folder);
                break;
            case Image:
                imageView.setImageResource(R.mipmap.core__file_type_image);
                break;
            case Video:
                imageView.setImageResource(R.mipmap.core__file_type_video);
                break;
            case Audio:
                imageView.setImageResource(R.mipmap.core__file_type_audio);
                break;
            default:
                imageView.setImageResource(R.mipmap.core__file_type_file);
                break;
        }
    }

    /**
     * Shows the children the directory carries (none when it carries null). Subclasses list the
     * directory first when needed.
     */
    protected void onChangeDirectory(FileInfo directory) {
        currentDirectory = directory;
        final FileInfo[] children = directory.getChildren();
        items.clear();
        if (children != null) {
            items.addAll(Arrays.asList(children));
        }
        updateShownItems();
        listView.setSelection(0);
    }

    /**
     * Shows the current level again.
     */
    protected abstract void onRefreshDirectory();

    /**
     * Goes up one level.
     *
     * @return false when already at the top level
     */
    public abstract boolean onBackPressed();

    /**
     * Shows these items as the top level.
     */
    protected void setData(List<FileInfo> data) {
        listed = true;
        currentDirectory = null;
        items.clear();
        items.addAll(data);
        updateShownItems();
    }

    /**
     * Shows an empty top level.
     */
    protected void clearData() {
        listed = true;
        currentDirectory = null;
        items.clear();
        updateShownItems();
    }

    /**
     * The directory shown, or null for the top level.
     */
    protected FileInfo getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Takes the item off the current level, and off the children its directory carries.
     */
    protected void removeItem(FileInfo item) {
        if (items.remove(item)) {
            if (currentDirectory != null) {
                currentDirectory.setChildren(items.toArray(new FileInfo[0]));
            }
            updateShownItems();
        }
    }

    /**
     * Reads the current level again: a directory's cached children are dropped first.
     */
    public void refresh() {
        if (currentDirectory != null) {
            currentDirectory.setChildren(null);
        }
        onRefreshDirectory();
    }

    public void setComparator(Comparator<FileInfo> comparator) {
        this.comparator = comparator;
        updateShownItems();
    }

    /**
     * Shows only the items whose name contains the keywords, ignoring case; null or blank shows
     * all.
     */
    public void setFilterKeywords(String keywords) {
        this.filterKeywords = keywords != null && !keywords.trim().isEmpty()
                ? keywords.trim().toLowerCase(Locale.ROOT) : null;
        updateShownItems();
    }

    private void updateShownItems() {
        shownItems.clear();
        for (FileInfo item : items) {
            if (filterKeywords == null || item.getName().toLowerCase(Locale.ROOT).contains(filterKeywords)) {
                shownItems.add(item);
            }
        }
        if (comparator != null) {
            Collections.sort(shownItems, comparator);
        }
        adapter.notifyDataSetChanged();
    }

    private static final class ViewHolder {
        ImageView icon;
        TextView name;
        TextView info;
    }

    private final class FileAdapter extends BaseAdapter {
        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public FileInfo getItem(int position) {
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = createItemView(parent.getContext(), holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FileInfo item = getItem(position);
            holder.name.setText(item.getName());
            final String date = dateFormat.format(new Date(item.lastModified()));
            if (item.isDirectory()) {
                holder.info.setText(date);
            } else {
                holder.info.setText(Formatter.formatFileSize(parent.getContext(), item.length()) + "  " + date);
            }
            onBindFileIcon(holder.icon, item);
            return convertView;
        }

        /**
         * A row: the icon, then the name above the size and date.
         */
        private View createItemView(Context context, ViewHolder holder) {
            final int padding = dp(context, 8);
            final int iconSize = dp(context, 48);

            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            holder.icon = new ImageView(context);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(holder.icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            final LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding * 2, 0, 0, 0);
            holder.name = new TextView(context);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.name.setSingleLine(true);
            texts.addView(holder.name);
            holder.info = new TextView(context);
            holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.info.setSingleLine(true);
            texts.addView(holder.info);
            row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return row;
        }

        private int dp(Context context, int dp) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }
}
