package com.prilarex.cards.rest.api.actions;

/**
 * A simple action provided by the game. Equivalent to ActionDTO with no additional fields.
 */
public class SimpleActionDTO extends ActionDTO
{
    /**
     * Leaves the name unset; the second constructor passes the name to ActionDTO.
     */
    public SimpleActionDTO()
    {
    }

    public SimpleActionDTO(String name)
    {
        super(name);
    }
}
