/*
 * Converts a table pile into a LayoutInfoDTO holding its id, x and y position and preferred size;
 * orientations are not copied, and getPos must not return null.
 */
package com.prilarex.cards.api;

import com.google.common.base.Function;
import com.prilarex.cards.rest.api.LayoutInfoDTO;

public class TablePiles {
    public static final Function<TablePile, LayoutInfoDTO> toLayoutInfoDTO = new Function<TablePile, LayoutInfoDTO>() {
        @Override
        public LayoutInfoDTO apply(TablePile input) {
            LayoutInfoDTO dto = new LayoutInfoDTO();
            dto.setPileId(input.getId());
            dto.setPileX(input.getPos().getX());
            dto.setPileY(input.getPos().getY());
            dto.setPreferredSize(input.getPreferredSize());
            return dto;
        }
    };
}
