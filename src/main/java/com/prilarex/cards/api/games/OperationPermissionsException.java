/*
 * An OperationRejectedException subtype that adds nothing, so any handler that catches the parent
 * also catches it.
 */
package com.prilarex.cards.api.games;

import com.prilarex.utils.state.OperationRejectedException;

public class OperationPermissionsException extends OperationRejectedException {
    private static final long serialVersionUID = 1L;
}
