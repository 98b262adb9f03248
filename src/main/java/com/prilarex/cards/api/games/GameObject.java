/*
 * Describes a serializable operation target drawn from an asset path at a position, with an origin
 * and a stacking order, and supplies one shared function that turns any such object into its
 * transfer object.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Function;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.utils.geometry.Point2DFloat;

import java.io.Serializable;

public interface GameObject extends OperationTarget, Serializable {
    String getAssetPath();

    Point2DFloat getOrigin();

    Point2DFloat getPosition();

    int getZOrder();

    Function<GameObject, GameObjectDTO> toDTO = new Function<GameObject, GameObjectDTO>() {
        @Override
        public GameObjectDTO apply(GameObject input) {
            assert input != null;
            GameObjectDTO dto = new GameObjectDTO();
            dto.setAssetPath(input.getAssetPath());
            dto.setId(input.getId());
            // Float coordinates are rounded to the nearest int with halves going up, so 12.5
            // becomes 13 and -12.5 becomes -12.
            dto.setOriginX(Math.round(input.getOrigin().getX()));
            dto.setOriginY(Math.round(input.getOrigin().getY()));
            dto.setX(Math.round(input.getPosition().getX()));
            dto.setY(Math.round(input.getPosition().getY()));
            dto.setSeqNo(input.getSeqNo().toString());
            dto.setZOrder(input.getZOrder());
            return dto;
        }
    };
}
