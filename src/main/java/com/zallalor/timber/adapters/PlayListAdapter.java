/*
 * Shows each playlist as a row with a two-digit index, a randomly tinted overlay and, once loaded
 * off the main thread, album art and a song count. onBindViewHolder fills the text and colour
 * straight away, then starts a loadPlaylistImage task for that holder. The task picks its song
 * source by the row's position and delivers the art URI, song count and first album id back to the
 * holder in onPostExecute. The row's click handler sends the holder's name, colour and album id,
 * the playlist id and shared-element views to the playlist detail screen.
 */
package com.zallalor.timber.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.dataloaders.LastAddedLoader;
import com.zallalor.timber.dataloaders.PlaylistSongLoader;
import com.zallalor.timber.dataloaders.SongLoader;
import com.zallalor.timber.dataloaders.TopTracksLoader;
import com.zallalor.timber.models.Playlist;
import com.zallalor.timber.models.Song;
import com.zallalor.timber.utils.NavigationUtils;
import com.zallalor.timber.utils.TimberUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Positions 0, 1 and 2 are treated as built-in lists (last added, recent, top tracks); every later
 * position is a user playlist looked up by index in arraylist.
 */
public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.ItemHolder> {

    private ArrayList<Playlist> arraylist;
    private Activity mContext;

    /**
     * Colour resource ids; each bind picks one at random, so a row rebound after scrolling may
     * change tint.
     */
    int[] foregroundColors = {
            R.color.pink_transparent,
            R.color.green_transparent,
            R.color.blue_transparent,
            R.color.red_transparent,
            R.color.purple_transparent
    };

    /**
     * Set to the position being bound just before a task is created, so the task can copy it.
     */
    private int pageNumber;

    public PlayListAdapter(final Context context, final ArrayList<Playlist> arraylist) {
        this.arraylist = arraylist;
        this.mContext = (Activity) context;
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list rather than failing.
        return arraylist != null ? arraylist.size() : 0;
    }

    @Override
    public ItemHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_playlist_pager111, null);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemHolder itemHolder, final int position) {

        final Playlist playlist = arraylist.get(position);

        itemHolder.playlistImage.setTag(position);

        itemHolder.playlistImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Pair> transitionViews = new ArrayList<>();
                transitionViews.add(0, Pair.create(itemHolder.playlistName, "transition_playlist_name"));
                transitionViews.add(1, Pair.create(itemHolder.playlistImage, "transition_album_art"));
                transitionViews.add(2, Pair.create(itemHolder.foreground, "transition_foreground"));
                // The row's own colour and album id, kept on its holder by the bind and its load.
                NavigationUtils.navigateToPlaylistDetail(mContext, getPlaylistType(position), itemHolder.firstAlbumID, String.valueOf(itemHolder.playlistName.getText()),
                        itemHolder.foregroundColor, playlist.id, transitionViews);
            }
        });

        pageNumber = position;
        itemHolder.playlistName.setText(playlist.name);


        // Positions are zero-based, so position 0 shows "01", position 8 shows "09" and position 9
        // shows "10".
        int number = position + 1;
        String playlistnumberstring;
        if (number > 9) {
            playlistnumberstring = String.valueOf(number);
        } else {
            playlistnumberstring = "0" + String.valueOf(number);
        }
        itemHolder.playlistnumber.setText(playlistnumberstring);

        Random random = new Random();
        // Stored on the holder as well as applied, so the click handler passes the same resource
        // id the user sees.
        itemHolder.foregroundColor = foregroundColors[random.nextInt(foregroundColors.length)];
        itemHolder.foreground.setBackgroundResource(itemHolder.foregroundColor);

        // Only the three built-in rows (positions 0 to 2) keep the playlist-type label visible.
        itemHolder.playlisttype.setVisibility(pageNumber > 2 ? View.GONE : View.VISIBLE);

        // The thread pool lets several rows load at once instead of queueing them one after
        // another; the "" argument is not read by doInBackground.
        new loadPlaylistImage(itemHolder)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    class loadPlaylistImage extends AsyncTask<String, Void, String> {

        private ItemHolder itemHolder;
        private int songCountInt;
        // the page of the row being bound, not whatever row the adapter binds next
        private final int pageNumber = PlayListAdapter.this.pageNumber;
        /**
         * Stays -1 when the chosen list is empty or the context is null, and that value is then
         * copied to the holder.
         */
        private long firstAlbumID = -1;

        public loadPlaylistImage(ItemHolder holder) {
            this.itemHolder = holder;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // Holds an album-art URI built from the first song's album id, or the marker "nosongs"
            // or "context is null".
            String uri;

            if (mContext != null) {
                switch (pageNumber) {
                    case 0:
                        final List<Song> songlist0 = LastAddedLoader.getLastAddedSongs(mContext);
                        songCountInt = songlist0.size();
                        if (songCountInt != 0) {
                            firstAlbumID = songlist0.get(0).albumId;
                            uri = TimberUtils.getAlbumArtUri(firstAlbumID).toString();
                        } else uri = "nosongs";
                        break;
                    case 1:
                        // The loader is built with the query type before its static getCursor is
                        // read, so this construction has to stay ahead of the cursor call.
                        new TopTracksLoader(mContext, TopTracksLoader.QueryType.RecentSongs);
                        final List<Song> songlist1 = SongLoader.getSongsForCursor(
                                TopTracksLoader.getCursor());
                        songCountInt = songlist1.size();
                        if (songCountInt != 0) {
                            firstAlbumID = songlist1.get(0).albumId;
                            uri = TimberUtils.getAlbumArtUri(firstAlbumID).toString();
                        } else uri = "nosongs";
                        break;
                    case 2:
                        new TopTracksLoader(mContext, TopTracksLoader.QueryType.TopTracks);
                        final List<Song> songlist2 = SongLoader.getSongsForCursor(
                                TopTracksLoader.getCursor());
                        songCountInt = songlist2.size();
                        if (songCountInt != 0) {
                            firstAlbumID = songlist2.get(0).albumId;
                            uri = TimberUtils.getAlbumArtUri(firstAlbumID).toString();
                        } else uri = "nosongs";
                        break;
                    default:
                        // Here pageNumber doubles as the index into arraylist, so a list replaced
                        // via updateDataSet while a task runs may resolve to another playlist.
                        final List<Song> songlistdefault = PlaylistSongLoader.getSongsInPlaylist(mContext,
                                arraylist.get(pageNumber).id);
                        songCountInt = songlistdefault.size();
                        if (songCountInt != 0) {
                            firstAlbumID = songlistdefault.get(0).albumId;
                            uri = TimberUtils.getAlbumArtUri(firstAlbumID).toString();
                        } else uri = "nosongs";
                        break;
                }

            } else
                uri = "context is null";

            return uri;
        }

        @Override
        protected void onPostExecute(String uri) {

            // resetViewBeforeLoading clears a recycled view's old art before the new load, and
            // showImageOnFail shows ic_empty_music2 when loading fails.
            ImageLoader.getInstance().displayImage(uri, itemHolder.playlistImage,
                    new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .showImageOnFail(R.drawable.ic_empty_music2)
                            .resetViewBeforeLoading(true)
                            .build(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }
                    });

            // With 12 songs the text reads " 12 " followed by the localized songs string.
            itemHolder.songcount.setText(" " + String.valueOf(songCountInt) + " " + mContext.getString(R.string.songs));
            // Written only after loading, so a click before the task finishes passes the holder's
            // initial -1.
            itemHolder.firstAlbumID = firstAlbumID;

        }
    }

    /**
     * Only the list reference is swapped; no change notification is sent from here.
     */
    public void updateDataSet(final ArrayList<Playlist> arraylist) {
        this.arraylist = arraylist;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView playlistName;
        protected TextView playlistnumber, songcount;
        protected TextView playlisttype;
        protected ImageView playlistImage;
        private View foreground;
        private int foregroundColor;
        /**
         * Initial value is -1 until a load task writes the first song's album id.
         */
        private long firstAlbumID = -1;

        public ItemHolder(View view) {
            super(view);
            this.playlistName = view.findViewById(R.id.name);
            this.playlistnumber = view.findViewById(R.id.number);
            this.songcount = view.findViewById(R.id.songcount);
            this.playlisttype = view.findViewById(R.id.playlisttype);
            this.playlistImage = view.findViewById(R.id.playlist_image);
            this.foreground = view.findViewById(R.id.foreground);
        }
    }

    /**
     * Maps a position to the navigation key the detail screen receives, using the same 0/1/2 split
     * as the loader switch.
     */
    private String getPlaylistType(int pageNumber) {
        switch (pageNumber) {
            case 0:
                return "navigate_playlist_lastadded";

            case 1:
                return "navigate_playlist_recent";

            case 2:
                return "navigate_playlist_toptracks";

            default:
                return "navigate_playlist";
        }
    }
}
