/*
 * Feeds a RecyclerView from its own list of achievements, inflating one item layout per row and
 * letting AchievementViewHolder fill it. The sideImage flag chosen at construction is passed to
 * every holder.
 */
package com.prilarex.cards.app.achievementsui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.prilarex.cards.R;
import com.prilarex.cards.app.achievements.Achievement;

import java.util.List;
import java.util.Map;

public class AchievementListAdapter extends RecyclerView.Adapter<AchievementViewHolder>
{
    private final List<Achievement> achievements = Lists.newArrayList();
    private final boolean sideImage;

    public AchievementListAdapter(List<Achievement> achievements, boolean sideImage)
    {
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list do not show until setAchievements is called.
        this.achievements.addAll(achievements);
        this.sideImage = sideImage;
    }

    public AchievementListAdapter(List<Achievement> achievements)
    {
        this(achievements, false);
    }

    @Override
    public AchievementViewHolder onCreateViewHolder(ViewGroup vg, int viewType)
    {
        View view = LayoutInflater.from(vg.getContext()).inflate(R.layout.achievement_list_item, vg, false);
        return new AchievementViewHolder(view, sideImage);
    }

    @Override
    public void onBindViewHolder(AchievementViewHolder vh, int position)
    {
        vh.bind(achievements.get(position));
    }

    @Override
    public int getItemCount()
    {
        return achievements.size();
    }

    /**
     * Replaces all rows with the map's values in the map's iteration order, which for
     * getAchievements is category then name, then redraws every row.
     */
    public void setAchievements(Map<String, Achievement> achievements)
    {
        this.achievements.clear();
        this.achievements.addAll(achievements.values());
        notifyDataSetChanged();
    }
}
