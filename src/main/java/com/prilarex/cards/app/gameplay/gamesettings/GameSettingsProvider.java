/*
 * The host activity's contract: supplies the game context, applies server settings to preferences,
 * reports updates in progress, and handles refresh requests.
 */
package com.prilarex.cards.app.gameplay.gamesettings;

import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.rest.api.GameSettingDTO;

import java.util.List;

public interface GameSettingsProvider {
    boolean isUpdatingPreferences();

    void requestSettingsRefresh(List<GameSettingDTO> settingInfos);

    void updatePreferences(List<GameSettingDTO> result);

    GameContext getGameContext();
}
