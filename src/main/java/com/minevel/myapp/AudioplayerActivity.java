/*
 * Shows the playlist's tracks in a list and plays or describes them on request. onCreate registers
 * for playlist broadcasts, starts and binds AudioCacheService, and asks PlayerPlaylistManager to
 * load the saved playlist. If none was saved, a new one is created and expanded from resource
 * arrays. A tap loads the track through TrackLoader and asks AudioService to play it. A long press
 * reads the cached file's tags in the background behind progress dialog 3, then runs a result
 * Runnable on the main thread.
 */
package com.minevel.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

/**
 * The player: lists the playlist's tracks, plays a tapped track and shows the info of a track
 * that is long pressed
 */
public class AudioplayerActivity extends Activity {
    private static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String CACHE_FILENAME = "audio.cache";

    /**
     * These are read by applyTrackInfo each time dialog 2 is built or refreshed.
     */
    String trackInfoFileName;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoDialogShown;
    /**
     * The message of the last load that failed with error -1 or -3
     */
    String trackErrorMessage;

    /**
     * Until a playlist arrives, getItemCount gives 0, so the list starts empty.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    private AudioCacheService cacheService;
    /**
     * Null until the cache service connects and again after it disconnects; playTrack ignores taps
     * meanwhile.
     */
    private TrackLoader trackLoader;
    /**
     * The track tapped last, the only one that is played once loaded
     */
    private AudioItem selectedItem;
    private AsyncTask<Void, Void, Runnable> trackInfoLookup;
    private View trackInfoView;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The same cache file is made current on every connect, before the loader that uses
            // the service is built.
            cacheService.setCurrentCache(CACHE_FILENAME);
            trackLoader = new TrackLoader(cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            trackLoader = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or unusable saved playlist gets a fresh one: a random UUID id, the app
            // name as title, and the four track resource arrays to fill it. It is saved to
            // PLAYLIST_FILENAME once expanded.
            if (PlayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // Nothing saved yet: a new playlist of the app's tracks, saved once expanded
                PlayerPlaylistManager.setLoadedPlaylist(
                  new Playlist.PlaylistExpander(UUID.randomUUID().toString(), getString(R.string.app_name)).build());
                startService(new Intent(PlayerPlaylistManager.getActionPrefix() + "action.EXPAND",
                  null, AudioplayerActivity.this,
                  PlayerPlaylistManager.class)
                  .putExtra(PlayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                  .putExtra(PlayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                  .putExtra(PlayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                  .putExtra(PlayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                  .putExtra(PlayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                  .putExtra(PlayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // Both LOADED and EXPANDED land here, and the whole list is redrawn from the
                // loaded playlist.
                adapter.playlist = PlayerPlaylistManager.getLoadedPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        // The receiver is registered before the load is started, so the result broadcast cannot
        // arrive before it.
        IntentFilter filter = new IntentFilter(PlayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started as well as bound, so the cache service keeps running after this activity
        // unbinds.
        startService(new Intent("com.minevel.myapp.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running lookup finish but skips onPostExecute, so no result
        // Runnable touches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoLookup != null)
            trackInfoLookup.cancel(false);
        // cacheService is null if the service never connected or has disconnected.
        if (cacheService != null)
            cacheService.setStatusListener(null);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Loads the track and plays it once loaded
     */
    void playTrack(AudioItem item) {
        if (trackLoader != null) {
            // Set before loading, so results of earlier taps no longer match.
            selectedItem = item;
            trackLoader.load(item.fileName, new PlayerTrackLoadListener(this, item));
        }
    }

    void handleLoadedTrack(AudioItem item, LoadedTrack track) {
        // An identity check: if track A is tapped, then B before A finishes loading, A's result is
        // dropped and only B plays.
        if (item == selectedItem) {
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
              .putExtra(AudioService.EXTRA_PATH, track.path));
        }
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read, then its info
     */
    void showTrackInfo(final AudioItem item) {
        // The progress dialog stays up until a result Runnable handles it.
        showDialog(3);
        // The path is worked out on the main thread. It is empty when the service is unbound or
        // the track has no downloaded file.
        final String path = cacheService != null && cacheService.isCached(item.fileName) ?
          cacheService.getCachedPath(item.fileName) : "";
        trackInfoLookup = new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... nothing) {
                // The file may also have been evicted and deleted since isCached was checked.
                if (path.length() == 0 || !new File(path).exists()) {
                    // Nothing to read
                    return new PlayerTrackInfoApplier(AudioplayerActivity.this, item);
                }
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);
                    return new Runnable() {
                        @Override
                        public void run() {
                            new PlayerTrackInfoListener(AudioplayerActivity.this, item).onTrackInfo(trackInfo);
                        }
                    };
                } catch (RuntimeException e) {
                    return new PlayerTrackInfoErrorRunnable(AudioplayerActivity.this);
                }
            }

            @Override
            protected void onPostExecute(Runnable result) {
                // onPostExecute runs on the main thread, so each Runnable may touch dialogs and
                // views.
                result.run();
            }
        }.execute();
    }

    void finishTrackInfoLookup() {
        trackInfoLookup = null;
    }

    /**
     * Dialog 2 is built anew, with the fields as they are, when it is shown next
     */
    void prepareTrackInfoDialog() {
        // The activity keeps a managed dialog after its first creation, so without this
        // showDialog(2) would reuse the old view.
        removeDialog(2);
    }

    /**
     * Shows the trackInfo fields in dialog 2
     */
    void applyTrackInfo() {
        // trackInfoView is null until dialog 2 has been built once, so early calls only keep the
        // fields.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.track_info_file_name)).setText(trackInfoFileName);
            ((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.track_info_comment)).setText(trackInfoComment);
            ((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Each build inflates a new view, and trackInfoView follows the newest one.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            applyTrackInfo();
            return new AlertDialog.Builder(this)
              .setTitle(R.string.track_info)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, null)
              .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Rebound on each onBindViewHolder. The listeners read it at click time, so a recycled
         * holder acts on the track it now shows.
         */
        AudioItem item;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            description = itemView.findViewById(R.id.track_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playTrack(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    return true;
                }
            });
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        Playlist playlist;

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // playlist is non-null here, since with no playlist getItemCount is 0 and no holder is
            // bound.
            holder.item = playlist.tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }
}
