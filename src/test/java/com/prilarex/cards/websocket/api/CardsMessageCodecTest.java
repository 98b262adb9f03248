/*
 * Builds one pile-change message holding a playing card, a face-down card and a joker, encodes it
 * to a string, decodes that string back and checks the fields and the card list one by one.
 */
package com.prilarex.cards.websocket.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.JokerDTO;
import com.prilarex.cards.rest.api.PlayingCardDTO;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.UUID;

/**
 * A message written by the websocket encoder reads back equal through the decoder, cards keeping
 * their kinds.
 */
public class CardsMessageCodecTest
{
    @Test
    public void pileChangeReadsBackEqual() throws Exception
    {
        // A static call made before the encoder and decoder are built and initialised; it names
        // the packages that hold the message and card classes.
        EncoderConfiguration.setBoundPackages(Arrays.asList("com.prilarex.cards.rest.api",
                "com.prilarex.cards.rest.api.actions", "com.prilarex.cards.websocket.api"));
        PlayingCardDTO queen = new PlayingCardDTO(Suit.HEARTS, Rank.QUEEN);
        queen.setName("standard54.queen_of_hearts");
        JokerDTO joker = new JokerDTO();
        joker.setName("standard54.red_joker");
        UUID gameId = UUID.randomUUID(), src = UUID.randomUUID(), dest = UUID.randomUUID();
        // Of the trailing arguments, 3 is read back as the source start index and "d1" as the new
        // destination sequence number.
        PileChangedMessage sent = new PileChangedMessage(gameId, PileChangeType.CHANGE, UUID.randomUUID(),
                Arrays.<CardDTO>asList(queen, new FaceDownCardDTO(), joker), src, dest, 3, 0, "s1", "d1", true);

        CardsMessageEncoder encoder = new CardsMessageEncoder();
        encoder.init(null);
        StringWriter xml = new StringWriter();
        encoder.encode(sent, xml);
        CardsMessageDecoder decoder = new CardsMessageDecoder();
        decoder.init(null);
        // The decoder returns the general message type, so this cast relies on the message kind
        // surviving the round trip.
        PileChangedMessage read = (PileChangedMessage) decoder.decode(new StringReader(xml.toString()));

        assertEquals(gameId, read.getGameId());
        assertEquals(sent.getChangeId(), read.getChangeId());
        assertEquals(PileChangeType.CHANGE, read.getChangeType());
        assertEquals(src, read.getSourcePileId());
        assertEquals(dest, read.getDestPileId());
        assertEquals(3, read.getSourceStartIndex());
        assertEquals("d1", read.getNewDestSeqNo());
        assertEquals(queen, read.getCards().get(0));
        // The face-down card is checked only by its kind, while the queen above is compared whole
        // with equals.
        assertTrue(read.getCards().get(1) instanceof FaceDownCardDTO);
        assertTrue(read.getCards().get(2) instanceof JokerDTO);
        assertEquals("standard54.red_joker", read.getCards().get(2).getName());
        assertEquals(3, read.getCards().size());
    }
}
