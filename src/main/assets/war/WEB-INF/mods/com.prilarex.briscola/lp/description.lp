<h3>Briscola</h3>
<p>Each player is dealt three cards. The next card is turned up: its suit is the briscola, the
trump suit. The rest of the cards form the stock.</p>
<p>Players take turns to play a card to the trick.</p>
<% if not is_game_running then %>
<p>Two to four players.</p>
<% end %>
