/*
 * Shows the presenter's theme items as RecyclerView rows, each with an icon, a name and a mark for
 * whether it is the theme the connected device currently reports. The constructor fetches the item
 * list from the presenter once and keeps that same list object, so the adapter follows the
 * presenter's contents rather than a copy. A tap calls the presenter's selectTheme, and a row's
 * highlight changes only when rows are bound again.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter {

    private Context context;
    private ThemeContract.ThemePresenter presenter;
    private List<ThemeItem> items;

    public ThemeAdapter(Context context, ThemeContract.ThemePresenter themePresenter) {
        this.context = context;
        presenter = themePresenter;
        items = presenter.getItems();
    }

    /**
     * The click changes no adapter state; only the presenter acts on it, through the item's
     * themeId.
     */
    private void onItemClick(ThemeItem item, View view) {
        presenter.selectTheme(item.themeId);
    }

    /**
     * The second argument is the view type that RecyclerView passes to onCreateViewHolder, and it
     * is ignored: every row uses the same layout.
     */
    public DeviceLightingEffectViewHolder createHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tab_lighting_effect, viewGroup, false);
        return new DeviceLightingEffectViewHolder(view);
    }

    public void bindHolder(DeviceLightingEffectViewHolder holder, int position) {
        // A position past the end or a null entry leaves the holder untouched, so a recycled
        // holder keeps whatever it showed before.
        if (items.size() > position && items.get(position) != null) {
            ThemeItem item = items.get(position);
            holder.imgViewIcon.setImageResource(item.iconRes);
            holder.txtViewName.setText(item.nameRes);

            if (presenter.isSelected(item.themeId)) {
                //Set the selected state true
                holder.itemView.setSelected(true);
                holder.txtViewName.setTextColor(context.getResources().getColor(R.color.xboom_highlight));
                AppUtils.setBoldTypeface(holder.txtViewName, true);

                // Screen readers hear the theme name followed by the selected label, while the
                // unselected branch gives the name alone.
                holder.txtViewName.setContentDescription(context.getString(item.nameRes) + ", "
                        + context.getResources().getString(R.string.label_selected));

                holder.selectMark.setVisibility(View.VISIBLE);
                holder.unSelectMark.setVisibility(View.GONE);

            } else {
                holder.itemView.setSelected(false);
                holder.txtViewName.setTextColor(context.getResources().getColor(R.color.xboom_secondary_text));
                AppUtils.setBoldTypeface(holder.txtViewName, false);

                holder.txtViewName.setContentDescription(context.getString(item.nameRes));

                holder.selectMark.setVisibility(View.GONE);
                holder.unSelectMark.setVisibility(View.VISIBLE);
            }

            // The listener captures this row's item, so rebinding a recycled holder replaces it
            // with one for the new item.
            holder.itemView.setOnClickListener((view) -> {
                onItemClick(item, view);
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                 int position) {
        // The cast holds because every holder comes from createHolder.
        bindHolder((DeviceLightingEffectViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createHolder(viewGroup, position);
    }
}
