/*
 * Something operations act on: it has an id and is a piece of State.
 */
package com.prilarex.cards.api;

import com.prilarex.utils.id.HasId;
import com.prilarex.utils.state.State;

public interface OperationTarget extends HasId, State {
}
