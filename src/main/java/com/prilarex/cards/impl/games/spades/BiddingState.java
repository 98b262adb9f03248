/*
 * Handles the spades bidding phase. The player whose turn it is gets a single bid message.
 * Submitting it records the bid in an insertion-ordered map, sets that player's HUD1_THRESHOLD
 * stat and passes the turn to the left. That same map instance is handed to the next BiddingState,
 * or to PlayingState once every player has bid, and the switch happens after 1000 ms. AI players
 * bid through the same performMessageAction path. The transient game field is set only in enter,
 * so the message methods depend on enter having run.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class BiddingState extends AbstractGameState<SpadesGame> implements GameMessageProvider
{
	private static final String BID_MESSAGE_PARAM_NAME_BID = "bid";
	private static final long serialVersionUID = 1L;
	/**
	 * Generated once when the class is loaded; both the human message flow and the AI path use
	 * this one id.
	 */
	static final UUID BID_MESSAGE_ID = UUID.randomUUID();

	private transient SpadesGame game;

	/**
	 * Insertion order makes currentBids list bids in the order they were made. The map is stored
	 * as given, not copied, so successive states share it.
	 */
	private final Map<UUID, Integer> bidsByPlayer;

	public BiddingState()
	{
		bidsByPlayer = Maps.newLinkedHashMap();
	}

	public BiddingState(Map<UUID, Integer> bidsByPlayer)
	{
		this.bidsByPlayer = bidsByPlayer;
	}

	@Override
	public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml)
	{
		GameMessageDTO dto;
		// Any other player, or any other message id, gets null.
		if (player.isMyTurn() && BID_MESSAGE_ID.equals(messageId)) {
			dto = new GameMessageDTO();
			dto.setId(BID_MESSAGE_ID);
			Partnership partnership = game.getPartnership(game.getPartnership(player).get());

			// Takes the first player in the partnership other than this one; existingBid is null
			// if that partner has not bid yet.
			Player otherPlayer = Iterables.filter(game.getPlayers(partnership),
					Predicates.not(Predicates.equalTo(player))).iterator().next();

			Integer existingBid = bidsByPlayer.get(otherPlayer.getId());

			Map<String, Integer> bidsByPlayerName = Maps.newLinkedHashMap();
			// Builds the display map keyed by each bidder's partner role; the assert is checked
			// only when assertions are enabled.
			for (Map.Entry<UUID, Integer> bid : bidsByPlayer.entrySet()) {
				Player p = game.getPlayer(bid.getKey());
				Optional<PartnerDTO> partner = game.getPartner(p);
				assert partner.isPresent();
				bidsByPlayerName.put(partner.get().getRole(), bid.getValue());
			}
			Map<String, Object> attributes = Maps.newHashMap();
			attributes.put("existingBid", existingBid);
			attributes.put("currentBids", bidsByPlayerName);
			dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("spades/BiddingState.jsp"), attributes);
		} else {
			dto = null;
		}
		return dto;
	}

	@Override
	public List<UUID> getMessages(Player player)
	{
		return player != null && player.isMyTurn() ? Collections.singletonList(BID_MESSAGE_ID) : Collections.<UUID>emptyList();
	}

	@Override
	public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> params) throws OperationRejectedException
	{
		Player player = game.getPlayer(playerId);
		if (player.isMyTurn() &&
				messageId.equals(BID_MESSAGE_ID)) {
			String[] bids = params.get(BID_MESSAGE_PARAM_NAME_BID);
			// Only the first submitted value is used; an empty array records nothing and leaves
			// the turn where it is.
			if (bids.length > 0) {
				int bid = Integer.valueOf(bids[0]);
				game.sendMessage(player, String.valueOf(bid));
				bidsByPlayer.put(player.getId(), bid);
				player.setStat(null, game, "HUD1_THRESHOLD", bid);
				Player nextPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, player);
				for (Player p : game.getActivePlayers()) {
					p.setMyTurn(game, p == nextPlayer);
				}
				// Example with four players: the fourth distinct bid makes the size 4 and starts
				// play. A repeat bid by the same player overwrites its entry, so the size does not
				// grow.
				if (bidsByPlayer.size() == game.getContext().getPlayers().size()) {
					game.asyncSetState(new PlayingState(bidsByPlayer), 1000);
				} else {
					game.asyncSetState(new BiddingState(bidsByPlayer), 1000);
				}
			}
		}
	}

	@Override
	public List<? extends CardActionInfo> getActions(Player player)
	{
		return Collections.emptyList();
	}

	@Override
	public String getWhatNext(Player player)
	{
		// Other players see the name of whoever has the turn; Iterables.find throws if no active
		// player has it.
		return player.isMyTurn() ? Resources.getString("Spades.yourTurnToBid") :
				Resources.getString("Spades.playerXTurnToBid", Iterables.find(game.getActivePlayers(), Player.isMyTurn).getName());
	}

	@Override
	protected void enter(SpadesGame game) throws OperationRejectedException
	{
		super.enter(game);
		this.game = game;
	}

	@Override
	protected void doAIActions(SpadesGame game) throws OperationException
	{
		super.doAIActions(game);
		Player currentPlayer = game.getCurrentPlayer();
		if (currentPlayer.isAIPlayer()) {
			SpadesStrategy strategy = (SpadesStrategy) currentPlayer.getStrategy();
			int totalBid = strategy.bid(currentPlayer);
			// Passing the AI's bid as a request parameter runs the same checks and state change as
			// a human bid.
			game.performMessageAction(currentPlayer.getId(), BID_MESSAGE_ID, ImmutableMap.of(BID_MESSAGE_PARAM_NAME_BID, new String[]{Integer.toString(totalBid)}));
		}
	}
}
