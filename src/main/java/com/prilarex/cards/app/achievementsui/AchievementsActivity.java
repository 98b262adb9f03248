package com.prilarex.cards.app.achievementsui;

import android.app.Activity;
import android.os.Bundle;

import com.prilarex.cards.R;
import com.prilarex.cards.app.achievements.Achievement;
import com.prilarex.cards.rest.api.AchievementDTO;

/**
 * Shows the trophy cabinet on its own, in an {@link AchievementsFragment}.
 */
public class AchievementsActivity extends Activity
{
    /**
     * The game is the category; the achievement is not yet achieved.
     */
    public static Achievement fromDTO(AchievementDTO dto)
    {
        return new Achievement(dto.getGame(),
                               dto.getName(),
                               dto.getTitle(),
                               dto.getDescription(),
                               dto.getLevel(),
                               dto.getHidden() != 0,
                               null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_trophycabinet);
        // A recreated activity already has its fragment back from the fragment manager.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AchievementsFragment())
                    .commit();
        }
    }
}
