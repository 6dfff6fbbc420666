package com.rentevio.smartclass.student.album;

import java.util.List;

/**
 * Receives a click on an album item: the whole list shown and the position clicked in it.
 */
public interface AlbumItemClickListener
{
    void onAlbumItemClick(List<AlbumItem> data, int position);
}
