package com.prilarex.cards.rest.api;

import java.util.List;

/**
 * Exposes the stats list of any object that carries stats.
 */
public interface StatHolder
{
    List<StatDTO> getStats();
}
