/*
 * Shows a list of audio or video items reported through UiManager and lets a tap ask for one to be
 * played. The intent's type extra picks the list. onStart installs a list listener and requests
 * that list, and onStop removes the listener and stops voice. The list arrives as an encoded
 * string that MediaAdapter decodes into MediaItem objects and hands to the main thread. Each row's
 * holder keeps the item's type and id for the play request it sends on click.
 */
package com.melsalio.host.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsalio.host.R;
import com.melsalio.host.UiManager;
import com.melsalio.host.util.MediaItem;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class MediaListActivity extends AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger("MediaListActivity");
    private MediaAdapter adapter;
    /**
     * Decoded items are posted through this main-looper handler because RecyclerView adapter
     * changes must happen on the main thread.
     */
    private Handler mainHandler;
    private String mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);
        mainHandler = new Handler(getMainLooper());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView mediaList = findViewById(R.id.media_list_view);
        mediaList.setLayoutManager(new LinearLayoutManager(this));
        mediaList.setHasFixedSize(true);
        adapter = new MediaAdapter(this);
        mediaList.setAdapter(adapter);
        // Any type other than audio or video, including a missing extra, closes the screen.
        // onStart would register nothing for such a type anyway.
        mediaType = getIntent().getStringExtra("type");
        if ("audio".equals(mediaType)) {
            setTitle(R.string.media_audios);
        } else if ("video".equals(mediaType)) {
            setTitle(R.string.media_videos);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if ("audio".equals(mediaType)) {
            UiManager um = UiManager.getInstance();
            if (um != null) {
                // Only the callback for this screen's type fills the adapter, and the other
                // callback is left empty.
                um.setListListener(new UiManager.ListListener() {
                    @Override
                    public void onVideoList(String videoList) {
                    }

                    @Override
                    public void onAudioList(String audioList) {
                        adapter.loadMedia(audioList, mainHandler);
                    }
                });
                um.requestAudioList();
            }
        } else if ("video".equals(mediaType)) {
            UiManager um = UiManager.getInstance();
            if (um != null) {
                um.setListListener(new UiManager.ListListener() {
                    @Override
                    public void onVideoList(String videoList) {
                        adapter.loadMedia(videoList, mainHandler);
                    }

                    @Override
                    public void onAudioList(String audioList) {
                    }
                });
                um.requestVideoList();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        UiManager um = UiManager.getInstance();
        if (um != null) {
            // Clearing the listener stops later list callbacks from reaching a stopped screen's
            // adapter.
            um.setListListener(null);
            um.stopVoice();
        }
    }

    private static class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {
        private final LayoutInflater inflater;
        private final List<MediaItem> items = new ArrayList<>();

        MediaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The adapter's own list is replaced as a whole, and the full change is signalled. This
         * must run on the main thread, which is why loadMedia posts it.
         */
        private void setItems(List<MediaItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MediaViewHolder(inflater.inflate(R.layout.one_media_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A null or empty string is ignored, so the current list stays. The string is decoded as
         * URL-safe Base64 without line wrapping, gunzipped, and only its first line is parsed as a
         * JSON array of MediaItem. On IOException the error is logged and an empty list is posted,
         * which clears the display.
         */
        void loadMedia(String mediaString, Handler mainHandler) {
            if (mediaString == null || mediaString.length() == 0) {
                return;
            }
            // Payload is URL-safe Base64 of a gzipped JSON line.
            byte[] bytes = Base64.decode(mediaString, Base64.URL_SAFE | Base64.NO_WRAP);
            List<MediaItem> items = new ArrayList<>();
            try (GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                String json = new BufferedReader(new InputStreamReader(stream)).readLine();
                items.addAll(new Gson()
                        .fromJson(json, new TypeToken<List<MediaItem>>() {
                        }.getType()));
            } catch (IOException e) {
                LOGGER.error(e);
            }
            for (MediaItem item : items) {
                LOGGER.info(item.toString());
            }
            // The freshly built local list is handed over, and setItems then copies it into the
            // adapter's list on the main thread.
            mainHandler.post(() -> setItems(items));
        }
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView artistView;
        private final TextView durationView;

        /**
         * These two fields are captured in bind so that onClick sends the request for the row
         * currently shown, even after the holder is recycled.
         */
        private int mediaType;
        private long mediaId;

        public MediaViewHolder(View itemView) {
            super(itemView);
            View panel = itemView.findViewById(R.id.panel);
            panel.setOnClickListener(this);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            artistView = itemView.findViewById(R.id.artist);
            durationView = itemView.findViewById(R.id.duration);
        }

        /**
         * The duration is treated as milliseconds. For example, 3,725,000 gives h=1, m=2, s=5, so
         * "1:02:05", and 65,000 gives "01:05". Locale.ENGLISH keeps the digits ASCII.
         */
        private String formatDuration(long duration) {
            int h = (int) (duration / (60 * 60 * 1000));
            int m = (int) (duration / (60 * 1000) % 60);
            int s = (int) (duration / (1000) % 60);
            if (h > 0) {
                return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
            } else {
                return String.format(Locale.ENGLISH, "%02d:%02d", m, s);
            }
        }

        void bind(MediaItem item) {
            // Value a selects the icon and the play command. Value c is shown as the title, d is
            // shown as the artist only when a is 0, e is formatted as the duration, and f is kept
            // as the id sent on click.
            mediaType = item.a;
            switch (item.a) {
                case 0:
                    iconView.setImageResource(R.drawable.ic_audio);
                    break;
                case 1:
                    iconView.setImageResource(R.drawable.ic_video);
                    break;
                default:
                    // Resource 0 clears the image so that a recycled holder does not keep the
                    // previous row's icon.
                    iconView.setImageResource(0);
                    break;
            }
            titleView.setText(item.c);
            switch (item.a) {
                case 0:
                    artistView.setText(item.d);
                    break;
                case 1:
                default:
                    // The artist is cleared for every type except 0, again so that recycled rows
                    // do not show a stale artist.
                    artistView.setText(null);
                    break;
            }
            durationView.setText(formatDuration(item.e));
            mediaId = item.f;
        }

        @Override
        public void onClick(View v) {
            UiManager um = UiManager.getInstance();
            if (um != null) {
                // Types other than 0 and 1 send nothing, and nothing is sent when UiManager has no
                // instance.
                switch(mediaType) {
                    case 0:
                        um.sendPlayAudio(mediaId);
                        break;
                    case 1:
                        um.sendPlayVideo(mediaId);
                        break;
                }
            }
        }
    }
}
