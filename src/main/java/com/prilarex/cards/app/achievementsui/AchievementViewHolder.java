/*
 * Renders one achievement row: a title, a description and a trophy image chosen from the achieved
 * state and level. The sideImage flag decides where the trophy goes. It sits left of the title
 * with left-aligned text, or above the title.
 */
package com.prilarex.cards.app.achievementsui;

import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.achievements.Achievement;

public class AchievementViewHolder extends RecyclerView.ViewHolder
{
    private final TextView titleTextView;
    private final TextView descriptionTextView;
    private final boolean sideImage;

    public AchievementViewHolder(View itemView, boolean sideImage)
    {
        super(itemView);
        titleTextView = (TextView) itemView.findViewById(R.id.achievement_list_item_textview);
        descriptionTextView = (TextView) itemView.findViewById(R.id.achievement_list_item_description_textview);
        this.sideImage = sideImage;
        // Gravity is set only here, since a holder keeps its sideImage value for its whole life.
        if (sideImage)
        {
            titleTextView.setGravity(Gravity.LEFT);
            descriptionTextView.setGravity(Gravity.LEFT);
        }
    }

    public void bind(Achievement achievement)
    {
        titleTextView.setText(achievement.getTitle());
        descriptionTextView.setText(achievement.getDescription());

        // Unachieved rows keep the unclaimed trophy whatever their level.
        int trophyRid = R.drawable.trophy_unclaimed;
        if (achievement.achievedOn() != null)
        {
            // An achieved level 1 shows silver and level 2 bronze; every other level, such as 3 or
            // 0, shows gold.
            switch (achievement.getLevel())
            {
                case 1:
                    trophyRid = R.drawable.trophy_silver;
                    break;
                case 2:
                    trophyRid = R.drawable.trophy_bronze;
                    break;
                default:
                    trophyRid = R.drawable.trophy_gold;
            }
        }
        // Loaded with the view's theme so themed drawables resolve against the current screen.
        Drawable trophy = ResourcesCompat.getDrawable(descriptionTextView.getContext().getResources(), trophyRid, descriptionTextView.getContext().getTheme());
        if (!sideImage)
        {
            // Trophy above the title; the side branch puts it at the start of the title instead.
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, trophy, null, null);
        }
        else
        {
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(trophy, null, null, null);
        }
    }
}
