/*
 * Describes one game setting (name, label, description, value type, default, allowed values, when
 * it may change and who may write it) and converts between it and GameSettingDTO. toGameSettingDTO
 * packs a type code into the low four bits of the DTO flags alongside modifiability and per-player
 * read-only bits, and fromDTO reads those same low four bits back to decode a value of the
 * matching type. Write access comes from a player predicate that defaults to allowing everyone.
 */
package com.prilarex.cards.api.games.settings;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.HasName;

import java.util.Set;
import java.util.UUID;

public class SettingInfo<T> implements HasName
{
    /**
     * Returns a Guava function bound to one player, so a collection of settings can be mapped to
     * DTOs for that player; a null player marks every setting read-only.
     */
    public final static Function<SettingInfo<?>, GameSettingDTO> toGameSettingDTO(final Player p)
    {
        return new Function<SettingInfo<?>, GameSettingDTO>() {
            @Override
            public GameSettingDTO apply(SettingInfo<?> si)
            {
                GameSettingDTO dto = new GameSettingDTO();
                if(si.allowedValues != null) {
                    for(Object allowedValue : si.allowedValues) {
                        dto.getAllowedValues().add(String.valueOf(allowedValue));
                    }
                }
                dto.setDescription(si.description);
                dto.setLabel(si.label);
                dto.setName(si.getName());
                // low four bits carry the value type read back by fromDTO
                int typeFlags = 0;
                // Checks run in this order and only one type code is set; Integer must match the
                // class exactly, while enum and String types match by assignability, and any other
                // type is rejected.
                if(Integer.class.equals(si.type)) {
                    typeFlags |= 3;
                }
                else if(Boolean.class.equals(si.type)) {
                    typeFlags |= 1;
                }
                else if(Enum.class.isAssignableFrom(si.type)) {
                    typeFlags |= 2;
                }
                else if(String.class.isAssignableFrom(si.type)) {
                    typeFlags |= 4;
                }
                else {
                    throw new IllegalArgumentException("Unknown setting type.");
                }
                if(si.modifiableInGame) {
                    typeFlags |= 0x10;
                }
                if(si.modifiableBeforeGame) {
                    typeFlags |= 0x20;
                }
                if(p == null || !si.canWrite(p))
                {
                    // read-only for this player
                    typeFlags |= 0x40;
                }
                // Example: a Boolean setting modifiable only in game that the player can write
                // gives 1 | 0x10 = 0x11; extraFlags is ORed in last and can set any of these bits
                // too.
                typeFlags |= si.extraFlags;
                dto.setFlags(typeFlags);
                return dto;
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public T fromDTO(GameSettingDTO dto)
    {
        // Only the type code is read, so the modifiability and read-only bits are ignored; codes 0
        // and 5 to 15 are rejected.
        switch(dto.getFlags() & 0xf) {
            case 3:
                return (T) Integer.valueOf(dto.getIntValue());
            case 1:
                return (T) Boolean.valueOf(dto.isBooleanValue());
            case 4:
                return (T) dto.getStringValue();
            case 2:
                // Enum.valueOf throws IllegalArgumentException when the string names no constant
                // of the setting's enum type.
                return (T) Enum.valueOf((Class) type, dto.getStringValue());
            default:
                throw new IllegalArgumentException("Unsupported setting type");
        }
    }

    public SettingInfo(String name, String label, String description, Class<T> type, T defaultValue,
                       Set<T> allowedValues, boolean modifiableInGame, boolean modifiableBeforeGame)
    {
        this(name, label, description, type, defaultValue, allowedValues, modifiableInGame, modifiableBeforeGame, null, 0);
    }

    public SettingInfo(String name, String label, String description, Class<T> type, T defaultValue,
                       Set<T> allowedValues, boolean modifiableInGame, boolean modifiableBeforeGame,
                       Predicate<? super Player> writePermissions, int extraFlags)
    {
        this.name = name;
        this.label = label;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.allowedValues = allowedValues;
        this.modifiableInGame = modifiableInGame;
        this.modifiableBeforeGame = modifiableBeforeGame;
        // A null predicate becomes alwaysTrue, so canWrite then returns true for every player,
        // including null.
        this.writePermissions = writePermissions == null ? Predicates.alwaysTrue() : writePermissions;
        this.extraFlags = extraFlags;
    }

    /** @deprecated Don't use - ownership needs to be specified.  Use booleanSetting(String, String, String, boolean, boolean, boolean, UUID)
    */
    @Deprecated
    public static SettingInfo<Boolean> booleanSetting(String name, String label, String description, boolean defaultValue, boolean modifiableInGame)
    {
        // Allowed values are fixed to true and false, modifiableBeforeGame is the opposite of
        // modifiableInGame, and no owner is set, so any player may write.
        return new SettingInfo<Boolean>(name, label, description, Boolean.class, defaultValue,
                ImmutableSet.<Boolean>builder().add(true).add(false).build(), modifiableInGame, !modifiableInGame);
    }

    public static SettingInfo<Boolean> booleanSetting(String name, String label, String description, boolean defaultValue, boolean modifiableInGame, boolean modifiableBeforeGame, UUID ownerId)
    {
        return new SettingInfo<Boolean>(name, label, description, Boolean.class, defaultValue,
                ImmutableSet.<Boolean>builder().add(true).add(false).build(), modifiableInGame, modifiableBeforeGame,
                ownerId == null ? Predicates.alwaysTrue() : Uuids.withId(ownerId), 0);
    }

    public static SettingInfo<Boolean> booleanSetting(String name, String label, String description, boolean defaultValue, boolean modifiableInGame, UUID ownerId)
    {
        // Derives modifiableBeforeGame as the opposite of modifiableInGame, so the setting is
        // changeable either before or during the game but not both.
        return booleanSetting(name, label, description, defaultValue, modifiableInGame, !modifiableInGame, ownerId);
    }

    @Override
    public String getName()
    {
        return name;
    }

    public boolean canWrite(Player player)
    {
        return writePermissions.apply(player);
    }

    public Pair<Boolean, String> valueIsAllowed(Game game, T newValue)
    {
        // A null or empty allowed set accepts any value, including null; the message half of the
        // pair is null in this implementation.
        return Pair.of(allowedValues == null || allowedValues.isEmpty() || allowedValues.contains(newValue), null);
    }

    /**
     * Does nothing in this class; a subclass may override it to react to a change.
     */
    public void onSettingChanged(Game game, T oldValue, T newValue)
    {

    }

    public final String name;
    public final String label;
    public final String description;
    public final Class<T> type;
    private T defaultValue;
    public final Set<T> allowedValues;
    public final boolean modifiableInGame;
    public final boolean modifiableBeforeGame;
    public final int extraFlags;
    private final Predicate<? super Player> writePermissions;



    public T getDefaultValue()
    {
        return defaultValue;
    }
}
