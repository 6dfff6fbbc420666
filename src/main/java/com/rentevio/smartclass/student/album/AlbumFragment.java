/*
 * Shows one album as a grid of thumbnails. create sorts the list and stores it in the fragment
 * arguments; onCreateView reads it back, chooses video or image styling from the first item's MIME
 * type, and derives the column count from the screen width. A click travels from the adapter to
 * this fragment, then to the host context if that context implements AlbumItemClickListener;
 * otherwise the item's url is opened.
 */
package com.rentevio.smartclass.student.album;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.utils.FileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumFragment extends Fragment implements AlbumItemClickListener
{
    private static final String ARG_DATA = "data";

    private AlbumItemAdapter adapter;

    public static AlbumFragment create(ArrayList<AlbumItem> data)
    {
        // Sorts the caller's list in place using AlbumItem.compareTo, before it is put into the
        // arguments.
        Collections.sort(data);
        Bundle args = new Bundle();
        // The list travels in the arguments, so each instance keeps its own, also when restored.
        args.putParcelableArrayList(ARG_DATA, data);
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.student__fragment_album, container, false);

        Bundle args = getArguments();
        if (args != null)
        {
            final List<AlbumItem> data = args.getParcelableArrayList(ARG_DATA);
            // A missing or empty list leaves the inflated layout without a layout manager or
            // adapter, and adapter stays null.
            if (data != null && data.size() > 0)
            {
                RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                Resources resources = getResources();
                boolean showDetails = data.get(0).mimeType.startsWith("video");

                int placeHolder = showDetails ? R.mipmap.core__file_type_video : R.mipmap.core__file_type_image;
                int thumbnailWidth = resources.getDimensionPixelSize(showDetails ? R.dimen.student__video_thumbnail_width : R.dimen.student__video_thumbnail_height);
                // Integer division: a 1080 px wide screen with 240 px cells gives 4 columns, and
                // the leftover pixels are not used.
                int spanCount = resources.getDisplayMetrics().widthPixels / thumbnailWidth;
                int hspace = resources.getDimensionPixelSize(R.dimen.student__item_horizontal_space);
                int vspace = resources.getDimensionPixelSize(R.dimen.student__item_vertical_space);

                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(new SpaceItemDecoration(spanCount, hspace, vspace));
                recyclerView.setFocusableInTouchMode(true);
                // Gives the grid focus so key navigation starts inside it.
                recyclerView.requestFocus();

                adapter = new AlbumItemAdapter(this, data, placeHolder, showDetails);
                adapter.setAlbumItemClickListener(this);
                recyclerView.setAdapter(adapter);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the listener means that a click on a view that outlives the fragment's view
        // does nothing.
        if (adapter != null)
        {
            adapter.setAlbumItemClickListener(null);
        }
    }

    @Override
    public void onAlbumItemClick(List<AlbumItem> data, int position)
    {
        // getContext() is null once the fragment is detached, and the click is then ignored.
        Context ctx = getContext();
        if (ctx != null)
        {
            if (ctx instanceof AlbumItemClickListener)
            {
                ((AlbumItemClickListener) ctx).onAlbumItemClick(data, position);
            }
            else
            {
                FileManager.openUri(ctx, Uri.parse(data.get(position).url));
            }
        }
    }
}
