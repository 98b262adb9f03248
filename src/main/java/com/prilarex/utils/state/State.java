/*
 * A target with an id and a StateNo that changes as operations are applied to it.
 */
package com.prilarex.utils.state;

import com.prilarex.utils.id.HasId;

public interface State extends HasId
{
    StateNo getSeqNo();
}
