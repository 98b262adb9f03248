/*
 * Maps server-supplied game settings onto shared-preference keys of the form
 * gamesetting.<gameType>.<settingName>, and recovers setting names from those keys.
 */
package com.prilarex.cards.app.gameplay.gamesettings;

import android.content.SharedPreferences;

import com.prilarex.cards.rest.api.GameSettingDTO;

public class GameSettings {
    public static boolean isGameSettingsPreference(String preferenceKey) {
        return preferenceKey.startsWith("gamesetting.");
    }

    public static String preferenceKey(String gameType, String settingName) {
        return "gamesetting."+gameType+"."+settingName;
    }

    public static String settingName(String preferenceKey) {
        // Keeps the text after the last dot, so "gamesetting.solitaire.draw" gives "draw"; a
        // setting name that itself contains a dot keeps only its last part.
        return preferenceKey.substring(preferenceKey.lastIndexOf('.')+1);
    }

    public static void applySetting(SharedPreferences.Editor editor, GameSettingDTO dto, String gameType) {
        String key = preferenceKey(gameType, dto.getName());
        // the low four bits of the flags hold the setting type
        int type = dto.getFlags() & 0xf;
        // Only types 1, 3 and 4 write a value, and integer values are stored as strings. Any other
        // type leaves the editor unchanged, and the caller must still apply or commit it.
        if(1 == type) {
            editor.putBoolean(key, dto.isBooleanValue());
        } else if (3 == type) {
            editor.putString(key, String.valueOf(dto.getIntValue()));
        } else if (4 == type) {
            editor.putString(key, dto.getStringValue());
        }
    }
}
