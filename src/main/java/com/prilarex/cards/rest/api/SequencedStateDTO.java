/*
 * Lets a DTO carry a sequence number, as a string, through a getter and a setter.
 */
package com.prilarex.cards.rest.api;

public interface SequencedStateDTO
{
    String getSeqNo();
    void setSeqNo(String seqNo);
}
