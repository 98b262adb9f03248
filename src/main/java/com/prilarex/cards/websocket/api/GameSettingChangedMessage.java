/*
 * Reports a new value for one named game setting, with a field for each possible value type.
 */
package com.prilarex.cards.websocket.api;

/**
 * A game setting took a new value; only the value field matching the setting's type is set.
 */
public class GameSettingChangedMessage extends GameMessage {
    private String settingName;
    private String stringValue;
    /**
     * The primitives default to 0 and false, so an unset int or boolean looks like a real value;
     * readers choose the field by the setting's type, not by which one is set.
     */
    private int intValue;
    private boolean booleanValue;

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public boolean isBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }
}
