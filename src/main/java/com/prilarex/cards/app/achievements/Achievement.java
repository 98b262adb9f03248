/*
 * Holds one achievement variant: its category, name, level, display text, hidden flag and the date
 * it was achieved. Every field except the achievement date is fixed at construction, and
 * setAchievedOn is the only way to change the state.
 */
package com.prilarex.cards.app.achievements;

import com.prilarex.utils.name.HasName;

import java.io.Serializable;
import java.util.Date;

public class Achievement implements HasName, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String title;
    private final String description;
    private final String category;
    private final int level;
    /**
     * Null means not yet achieved; isAchieved is exactly this null check.
     */
    private Date achievedOn;
    private final boolean hidden;

    public Achievement(String category,
                       String name,
                       String title,
                       String description,
                       int level,
                       boolean hidden,
                       Date achievedOn)
    {
        this.name = name;
        this.title = title;
        this.description = description;
        this.category = category;
        this.level = level;
        this.achievedOn = achievedOn;
        this.hidden = hidden;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getCategory()
    {
        return category;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * Package-private like isHidden, so code outside this package, such as the list view holder,
     * tests achievedOn() for null instead.
     */
    boolean isAchieved()
    {
        return achievedOn != null;
    }

    boolean isHidden()
    {
        return hidden;
    }

    public Date achievedOn()
    {
        return achievedOn;
    }

    public void setAchievedOn(Date achievedOn)
    {
        this.achievedOn = achievedOn;
    }
}
