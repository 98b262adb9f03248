/*
 * Describes one player action as a menu entry: a name, an enabled flag, an icon path and symbol, a
 * sort position and one of the ACTION_TYPE codes. Menu nesting is encoded in the name itself as
 * slash-separated segments, which isChild and menuLevel read. bySortOrder orders the entries.
 * Identity rests on the name alone, so two entries with the same name are equal whatever their
 * other fields hold.
 */
package com.prilarex.cards.rest.api.actions;

import com.google.common.base.Objects;
import com.prilarex.utils.name.HasName;

import java.util.Comparator;

/**
 * A DTO containing information about a player action.
 *
 */
public class ActionInfoDTO implements HasName
{
    public static final String SUBMENU_DELIMITER = "/";
    public static final String MENU_ROOT = "";
    public static final String ACTION_CUT = "cut";

    /**
     * A plain prefix test after a slash is put before both names. The root "" is therefore the
     * parent of every menu: "/a/b" starts with "/". A name also counts as its own child.
     */
    public static boolean isChild(String parentMenuName, String menuName) {
        return (SUBMENU_DELIMITER+menuName).startsWith(SUBMENU_DELIMITER+parentMenuName);
    }

    /**
     * "" is level 0, "a" is level 1 and "a/b" is level 2. split drops trailing empty strings, so
     * "a/" is also level 1.
     */
    public static int menuLevel(String name) {
        return name.isEmpty() ? 0 : name.split("/").length;
    }

    public static final int ACTION_TYPE_SIMPLE = 0;
    public static final int ACTION_TYPE_DEAL = 1;
    public static final int ACTION_TYPE_SUBMENU = 2;
    public static final int ACTION_TYPE_CLIENT = 3;

    public static final Comparator<ActionInfoDTO> bySortOrder = new Comparator<ActionInfoDTO>()
    {
        @Override
        public int compare(ActionInfoDTO o1, ActionInfoDTO o2)
        {
            // Reduces the difference of the sort orders to -1, 0 or 1, so lower sortOrder values
            // come first.
            return (int)Math.signum(o1.sortOrder - o2.sortOrder);
        }
    };

    private String name;
    private boolean enabled;
    private String iconPath;
    private String iconSymbol;
    private int sortOrder;
    private int type;

    public ActionInfoDTO(String name, boolean enabled)
    {
        this.name = name;
        this.enabled = enabled;
    }

    public ActionInfoDTO()
    {
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getIconPath()
    {
        return iconPath;
    }

    public void setIconPath(String iconPath)
    {
        this.iconPath = iconPath;
    }

    public String getIconSymbol()
    {
        return iconSymbol;
    }

    public void setIconSymbol(String iconSymbol)
    {
        this.iconSymbol = iconSymbol;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Requires the exact same class, so subclass instances never equal an ActionInfoDTO. Only the
     * names are compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj != null && ActionInfoDTO.class.equals(obj.getClass()) && name.equals(((ActionInfoDTO)obj).name);
    }

    /**
     * Hashes only the name, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(name) + 291;
    }
}
