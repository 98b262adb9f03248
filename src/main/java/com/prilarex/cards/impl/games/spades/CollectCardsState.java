/*
 * Runs the end of a spades hand. On entry it finds the winning partnerships by MATCH_TOTAL, and if
 * there are any it grants achievements, records a win or a loss for each player and ends the game
 * for active participants. Whether or not anyone won, it gives the turn to the dealer. Only the
 * dealer is offered Collect Cards, and an AI dealer that is still PLAYING runs it automatically.
 * Messages come from a new PartnershipVictoryMessageProvider on each call, and message actions are
 * ignored.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PartnershipVictoryMessageProvider;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class CollectCardsState extends AbstractGameState<SpadesGame> implements GameMessageProvider
{
	private static final long serialVersionUID = 1L;
	private transient SpadesGame game;

	public CollectCardsState()
	{

	}

	@Override
	protected void enter(SpadesGame game) throws OperationRejectedException
	{
		super.enter(game);
		this.game = game;
		// Work out who is the winner, if any.
		int winningScore = game.getContext().getMatchThreshold();
		Set<Partnership> winners = Sets.newHashSet();
		for (Partnership p : game.getPartnerships()) {
			int score = p.getStat("MATCH_TOTAL");
			if (score > winningScore) {
				winners.clear();
				winners.add(p);
				winningScore = score;
			} else if (score == winningScore) {
				winners.add(p);
			}
		}
		if (!winners.isEmpty()) {
			// Awards.
			Iterable<? extends Player> humanPlayers = Iterables.filter(game.getActivePlayers(), Predicates.not(Player.isAIPlayer));
			// The friends achievement needs more than one human active player.
			if (Iterables.size(humanPlayers) > 1) {
				for (Player player : humanPlayers) {
					player.addAchievement(game, "005_PLAY_SPADES_WITH_FRIENDS");
				}
			}
			for (Player player : game.getActivePlayers()) {
				player.addAchievement(game, "001_PLAY_SPADES");
			}
			for (Partnership p : winners) {
				for (Player player : game.getPlayers(p)) {
					player.win(game);
				}
			}
			// Every partnership not among the winners loses.
			for (Partnership p : Sets.difference(ImmutableSet.copyOf(game.getPartnerships()), winners)) {
				for (Player player : game.getPlayers(p)) {
					player.lose(game);
				}
			}
			for (Player p : game.getContext().getParticipants()) {
				if (Player.isActive.apply(p)) {
					p.endGame(game);
				}
			}
		}
		// Done even when nobody has won, so the dealer can collect cards.
		game.setCurrentTurn(game.getDealerId());
	}

	@Override
	protected void doAIActions(SpadesGame game) throws OperationException
	{
		super.doAIActions(game);
		Player dealer = game.getPlayer(game.getDealerId());
		if (dealer.isAIPlayer() && dealer.getState()==PlayerState.PLAYING) {
			game.createAction(dealer, "Collect Cards").execute(dealer.getId(), game);
		}
	}

	@Override
	public List<? extends CardActionInfo> getActions(Player player)
	{
		// Compares the viewer's effective player, not the viewer, with the dealer.
		return Objects.equal(game.getContext().getEffectivePlayer(player).getId(), game.getDealerId()) ?
				Collections.singletonList(SpadesGame.ACTION_COLLECT_CARDS) : Collections.emptyList();
	}

	@Override
	public String getWhatNext(Player player)
	{
		return Objects.equal(player.getId(), game.getDealerId()) ?
				Resources.getString("Generic.yourTurnToDeal") :
				Resources.getString("Generic.playerXTurnToDeal", game.getPlayer(game.getDealerId()).getName());
	}

	@Override
	public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml)
	{
		return new PartnershipVictoryMessageProvider(game).getMessage(messageId, player, mediaTypeHtml);
	}

	@Override
	public List<UUID> getMessages(Player player)
	{
		return new PartnershipVictoryMessageProvider(game).getMessages(player);
	}

	@Override
	public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException
	{

	}
}
