/*
 * Base of all submitted actions; it carries only the action's name, and subclasses add their own
 * fields.
 */
package com.prilarex.cards.rest.api.actions;

/**
 * An action a player submits, found by name among the actions the game offers; subclasses carry
 * any further parameters.
 */
public abstract class ActionDTO
{
    private String name;

    /**
     * Leaves name null until setName is called.
     */
    public ActionDTO()
    {
    }

    public ActionDTO(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
