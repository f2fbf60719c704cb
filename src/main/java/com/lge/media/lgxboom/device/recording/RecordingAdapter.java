package com.lge.media.lgxboom.device.recording;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

/**
 * Rows of the recordings list. A tap selects the recording through the fragment, which plays it;
 * the selected row shows the mini player, whose views are handed to the fragment. The overflow
 * button carries its row position for the fragment's popup menu.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder> {

    private final Activity activity;
    private final List<Song> items;
    private final RecordingFragment fragment;
    private boolean recording;

    public RecordingAdapter(Activity activity, List<Song> items, RecordingFragment fragment) {
        this.activity = activity;
        // The fragment refills this same list and then calls refresh.
        this.items = items;
        this.fragment = fragment;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * While a recording runs, rows can neither be selected nor opened through their menu.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_recording_list, parent, false);
        return new RecordingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {
        final Song song = items.get(position);
        // The flag is set when a recording starts; the fragment tells whether it still runs.
        boolean locked = recording && fragment.isRecording();
        if (!locked) {
            recording = false;
        }

        holder.title.setText(song.getTitle());
        holder.duration.setText(AppUtils.formatDuration(song.getDuration()));
        holder.overflow.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);
        holder.overflow.setOnClickListener(fragment);
        holder.overflow.setEnabled(!locked);
        holder.itemView.setEnabled(!locked);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.selectItem(song);
            }
        });

        Song current = fragment.getCurrentItem();
        boolean selected = current != null && current.compareTo(song) == 0;
        holder.itemView.setSelected(selected);
        if (selected) {
            holder.player.setVisibility(View.VISIBLE);
            fragment.setMiniPlayButton(holder.playButton);
            fragment.setMiniSeekBar(holder.seekBar);
            fragment.setMiniTimeView(holder.time);
        } else {
            holder.player.setVisibility(View.GONE);
            // A recycled holder that showed the selected row gives its player views back.
            if (fragment.getMiniPlayButton() == holder.playButton) {
                fragment.setMiniPlayButton(null);
            }
            if (fragment.getMiniSeekBar() == holder.seekBar) {
                fragment.setMiniSeekBar(null);
            }
            if (fragment.getMiniTimeView() == holder.time) {
                fragment.setMiniTimeView(null);
            }
        }
    }

    static class RecordingViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView duration;
        final ImageButton overflow;
        final View player;
        final ImageButton playButton;
        final SeekBar seekBar;
        final TextView time;

        RecordingViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_item_title);
            duration = (TextView) view.findViewById(R.id.list_item_subtitle);
            overflow = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);
            player = view.findViewById(R.id.list_item_content);
            playButton = (ImageButton) view.findViewById(R.id.playback_play_button);
            seekBar = (SeekBar) view.findViewById(R.id.playback_playtime_seekbar);
            time = (TextView) view.findViewById(R.id.playback_playtime);
        }
    }
}
