/*
 * Assigns seat roles N, E, S and W to players in list order and names their partnership, N-S for
 * even positions and E-W for odd ones.
 */
package com.prilarex.cards.impl.games;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.PartnerDTO;

import java.util.List;

public class Partners {
    public static List<PartnerDTO> getNESWPartners(List<? extends Player> players) {
        List<PartnerDTO> partners = Lists.newArrayList();
        int index = 0;
        // There are only four roles, so a fifth player throws an ArrayIndexOutOfBoundsException.
        String[] roles = new String[]{"N", "E", "S", "W"};
        for (Player player : players) {
            PartnerDTO dto = new PartnerDTO();
            dto.setRole(roles[index]);
            final int nextIndex = index + 1;
            // For example, the third player has index 2, giving role S in partnership N-S.
            dto.setName(index % 2 == 0 ? "N-S" : "E-W");
            dto.setPlayerId(player.getId());
            partners.add(dto);
            index = nextIndex;
        }
        return partners;
    }
}
