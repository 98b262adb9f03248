/*
 * Builds a player's two HUD text lines from named stats: HUD1_VALUE and HUD1_THRESHOLD for line
 * one, HUD2_VALUE for line two. Each line prefers the holder's own stats and, in some cases, fills
 * missing ones from the partnership that GameController returns for a PlayerDTO's id. A line whose
 * value stat is found nowhere comes back as an empty string.
 */
package com.prilarex.cards.app.gameplay;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.util.ScreenUtils;
import com.prilarex.cards.rest.api.PartnershipDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.rest.api.StatHolder;

import java.util.List;

public class HudUtils
{
    /**
     * Predicates that match stats by name regardless of access, shared by both lines.
     */
    private static final Predicate<? super StatDTO> WITH_NAME_HUD2_VALUE = StatDTO.withNameIgnoreAccess("HUD2_VALUE");
    private static final Predicate<? super StatDTO> WITH_NAME_HUD1_THRESHOLD = StatDTO.withNameIgnoreAccess("HUD1_THRESHOLD");
    private static final Predicate<? super StatDTO> WITH_NAME_HUD1_VALUE = StatDTO.withNameIgnoreAccess("HUD1_VALUE");

    public static final boolean isTablet(Context context)
    {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static float getFormFactorScaling(Context context)
    {
        return ScreenUtils.getFormFactorScaling(context);
    }

    public static String getLine1(GameController controller, StatHolder player, GameController.OpponentBarType opponentBarType)
    {
        List<StatDTO> stats = player.getStats();
        Optional<StatDTO> hud1Val = Iterables.tryFind(stats, WITH_NAME_HUD1_VALUE);
        Optional<StatDTO> hud1Threshold = Iterables.tryFind(stats, WITH_NAME_HUD1_THRESHOLD);
        // The partnership fallback applies only to bottom or left bars and only to PlayerDTO
        // holders. Each missing stat is filled on its own, so a player's own value can pair with
        // the partnership's threshold.
        if ((GameController.OpponentBarType.BOTTOM == opponentBarType || GameController.OpponentBarType.LEFT == opponentBarType) && player instanceof PlayerDTO)
        {
            PartnershipDTO partnership = controller.getPartnership(((PlayerDTO) player).getId());
            if (partnership != null)
            {
                List<StatDTO> partnershipStats = partnership.getStats();
                if (!hud1Val.isPresent())
                {
                    hud1Val = Iterables.tryFind(partnershipStats, WITH_NAME_HUD1_VALUE);
                }
                if (!hud1Threshold.isPresent())
                {
                    hud1Threshold = Iterables.tryFind(partnershipStats, WITH_NAME_HUD1_THRESHOLD);
                }
            }
        }
        String line1 = "";
        // The threshold is appended only after a value: value 7 with threshold 10 gives "7/10",
        // the value alone gives "7", and a threshold alone gives "".
        if (hud1Val.isPresent())
        {
            line1 = line1 + hud1Val.get().getValue();
            if (hud1Threshold.isPresent())
            {
                line1 = line1 + "/" + hud1Threshold.get().getValue();
            }

        }
        return line1;
    }

    public static String getLine2(GameController controller, StatHolder player, boolean displayPartnershipValuesForPlayer)
    {
        List<StatDTO> stats = player.getStats();
        Optional<StatDTO> hud2Val = Iterables.tryFind(stats, WITH_NAME_HUD2_VALUE);
        if (player instanceof PlayerDTO)
        {
            PartnershipDTO partnership = controller.getPartnership(((PlayerDTO) player).getId());
            // Unlike line one, the fallback here depends on the caller's flag rather than on the
            // bar type, and only when the player has no HUD2_VALUE of its own.
            if (partnership != null && displayPartnershipValuesForPlayer && !hud2Val.isPresent())
            {
                List<StatDTO> partnershipStats = partnership.getStats();
                hud2Val = Iterables.tryFind(partnershipStats, WITH_NAME_HUD2_VALUE);
            }
        }
        String line2 = "";
        if (hud2Val.isPresent())
        {
            line2 = line2 + hud2Val.get().getValue();
        }
        return line2;
    }
}
