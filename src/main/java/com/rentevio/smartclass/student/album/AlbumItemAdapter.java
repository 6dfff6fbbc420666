package com.rentevio.smartclass.student.album;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.smartclass.student.R;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Binds a list of AlbumItem objects to grid cells. The adapter is itself the click handler for
 * every cell: it reads the cell's position from the view tag set while binding and passes the list
 * and position to its listener. Thumbnails load through Glide tied to the fragment, which is held
 * only through a SoftReference.
 */
class AlbumItemAdapter extends RecyclerView.Adapter<AlbumItemAdapter.ViewHolder> implements View.OnClickListener
{
    private final int placeHolder;
    private final boolean showDetails;
    private final List<AlbumItem> data;

    /**
     * Once the fragment has been collected, binding skips the thumbnail load.
     */
    private SoftReference<Fragment> fragmentRef;
    private AlbumItemClickListener listener;

    AlbumItemAdapter(Fragment fragment, List<AlbumItem> data, int placeHolder, boolean showDetails)
    {
        fragmentRef = new SoftReference<>(fragment);
        this.showDetails = showDetails;
        this.placeHolder = placeHolder;
        this.data = data;
    }

    void setAlbumItemClickListener(AlbumItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View view)
    {
        // The tag is written by onBindViewHolder; checking its type guards the cast.
        if (view.getTag() instanceof Integer)
        {
            int position = (Integer) view.getTag();
            // A local copy keeps the null check and the call on the same listener even if
            // setAlbumItemClickListener(null) runs in between.
            AlbumItemClickListener listener = this.listener;
            // The bounds check keeps a stale tag from indexing outside the list.
            if (position >= 0 && position < data.size() && listener != null)
            {
                listener.onAlbumItemClick(data, position);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View convertView = View.inflate(parent.getContext(), R.layout.student__album_item, null);
        // All cells share this adapter as their click listener, so no per-position listener
        // objects are created.
        convertView.setOnClickListener(this);
        ViewHolder holder = new ViewHolder(convertView);
        // showDetails is fixed for the adapter's lifetime, so hiding name and time once per holder
        // holds for every later bind.
        if (!showDetails)
        {
            holder.name.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        AlbumItem item = data.get(position);
        // Rewritten on each bind so a recycled view reports its new position when clicked.
        holder.itemView.setTag(position);
        holder.name.setText(item.name);
        holder.time.setText(item.duration);
        Fragment fragment = fragmentRef.get();
        if (fragment != null)
        {
            // centerCrop fills the square cell; the placeholder shows while loading and the error
            // drawable shows if loading fails.
            RequestOptions options = new RequestOptions().centerCrop()
                    .placeholder(placeHolder)
                    .error(R.drawable.ic_load_image_error);
            Glide.with(fragment)
                    .load(item.thumbnail)
                    .apply(options)
                    .into(holder.image);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        TextView name;
        TextView time;

        ViewHolder(View itemView)
        {
            super(itemView);
            image = itemView.findViewById(R.id.thumbnail);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
        }
    }
}
