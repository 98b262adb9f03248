<h3>Briscola</h3>
<p>Each player is dealt three cards. The next card is turned up: its suit is the briscola, the
trump suit, and it is the last card of the stock, which the rest of the cards form.</p>
<p>In your turn, drag a card of your hand onto the trick. When both have played, the trick goes
to the highest briscola in it, else to the highest card of the suit led, in the order A, 3, K, Q,
J, 7, 6, 5, 4, 2. The winner of the trick leads the next one. While the stock lasts, after each
trick each player draws a card from it, the winner first.</p>
<p>When all cards are played, the cards won are counted: ace 11, three 10, king 4, queen 3, jack
2, the rest nothing, 120 in all. The player with most points wins; equal points are a draw.</p>
<% if not is_game_running then %>
<p>Two players.</p>
<% end %>
