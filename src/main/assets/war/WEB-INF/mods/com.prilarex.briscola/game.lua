-- Briscola for two: each player is dealt three cards, the next card is turned up as the briscola
-- (trumps) and is the stock's last card. In her turn a player drags a card of her hand onto the
-- trick; the trick goes to its winner's pile, the winner leads the next and, while the stock
-- lasts, each draws a card, the winner first. When all cards are played the most points win.
local classes = require "dorvolia.classes"
local ops = require "dorvolia.ops"
local console = require "dorvolia.console"

local HAND_SIZE = 3
-- The piles on the table stand apart, each card clear of the next.
local SPACING = Card.WIDTH + TablePile.PILE_SPACING
local ORDER = { ["2"] = 1, ["4"] = 2, ["5"] = 3, ["6"] = 4, ["7"] = 5, J = 6, Q = 7, K = 8, ["3"] = 9, A = 10 }
local POINTS = { A = 11, ["3"] = 10, K = 4, Q = 3, J = 2 }

Game.__index = Game
local Briscola = classes.extend(Game)

function Briscola:can_start()
    return #self.context:get_players() == 2
end

function Briscola:get_default_match_threshold(match_type)
    return 1
end

function Briscola:get_setting_infos()
    return {}
end

local function new_pile(game, name, policy, x, player)
    return TablePile:new{
        game = game,
        name = name,
        player = player,
        policy = policy,
        x = x,
        y = 0,
        pile_orientation = TablePile.PILE_ORIENTATION_STACK,
    }
end

function Briscola:start(tbl)
    local stock = new_pile(self, "stock", TablePile.POLICY_FACE_DOWN, -SPACING)
    local briscola = new_pile(self, "briscola", TablePile.POLICY_FACE_UP, 0)
    local trick = new_pile(self, "trick", TablePile.POLICY_FACE_UP, SPACING)
    tbl:add_pile(stock)
    tbl:add_pile(briscola)
    tbl:add_pile(trick)

    local pack = self:create_pack(1)
    pack:shuffle()
    local players = self.context:get_players()
    for _, player in ipairs(players) do
        tbl:add_pile(new_pile(self, "won", TablePile.POLICY_FACE_DOWN, 0, player))
        local cards = {}
        for i = 1, HAND_SIZE do
            cards[i] = pack:deal()
        end
        self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = player.hand, dest_index = 1, cards = cards })
    end
    local turned = pack:deal()
    self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = briscola, dest_index = 1, cards = { turned } })
    self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = stock, dest_index = 1, cards = pack.cards, is_face_down = true })
    console.write(self.game_provider.resources:get_string("game.dealt", HAND_SIZE) .. "\n")

    self:set_current_player(players[1])
    self:set_state(PlayState:new{ leader = players[1].id, trump = turned.suit.short_name })
end

-- The one state of play: the player whose turn it is plays a card of her hand to the trick.
PlayState = GameState:extend("PlayState", {})

-- True when it is the player's turn to play to the trick: the leader to the empty trick, the
-- other player to the leader's card.
function PlayState:may_play(player)
    local current = self.game:get_current_player()
    return current ~= nil and current.id == player.id
        and #self.game.table.piles["trick"] == (player.id == self.state.leader and 0 or 1)
end

-- The trick takes a card of the hand of the player whose turn it is, and after each card played
-- the game moves on.
function PlayState:enter(game)
    local trick = game.table.piles["trick"]
    trick.offer_delegate = function(args)
        local current = game:get_current_player()
        if current ~= nil and self:may_play(current) and args.source_pile.id == current.hand.id and #args.cards == 1 then
            return true
        end
        return false, self.resources:get_string("game.not_your_turn")
    end
    self:subscribe_event(PileChangedEvent, function(e)
        if e.dest_id == trick.id then
            self:card_played()
        end
    end)
end

function PlayState:get_actions(player)
    if self:may_play(player) and #player.hand > 0 then
        return {
            ActionInfo.new{
                name = "Play",
                enabled = true,
                sort_order = 1,
                type = ActionInfo.ACTION_TYPE_SIMPLE,
            },
        }
    end
    return {}
end

function PlayState:create_action(player, name, params)
    if name == "Play" and self:may_play(player) then
        return PlayAction:new{ name = "Play" }
    end
    return nil
end

function PlayState:get_what_next(player)
    if self:may_play(player) then
        return self.resources:get_string("what_next.your_turn")
    end
    local current = self.game:get_current_player()
    return current and self.resources:get_string("what_next.wait", current.name) or nil
end

local function transfer(game, source, dest, flip)
    game:perform_operation(nil, ops.new_card_transfer_operation{
        dest_pile = dest,
        dest_index = #dest + 1,
        card_expression = { source_pile = source, start_index = #source, end_index = #source, flip = flip },
    })
end

-- The strength of a card in a trick: any briscola beats any card of the suit led, which beats
-- any other card.
local function strength(card, trump, led)
    local suit = card.suit.short_name
    return (suit == trump and 20 or suit == led and 10 or 0) + ORDER[card.rank.short_name]
end

-- Passes the turn, or, once each player has played to the trick, gives it to the player of its
-- strongest card; each then draws from the stock, the winner first, and the winner leads.
function PlayState:card_played()
    local game = self.game
    local piles = game.table.piles
    local trick = piles["trick"]
    local count = #game.context:get_players()
    if #trick < count then
        game:set_current_player(game:player_left_of(game:get_current_player()))
        return
    end
    local player, winner, high, points = game:get_player(self.state.leader), nil, 0, 0
    for i = 1, count do
        local s = strength(trick[i], self.state.trump, trick[1].suit.short_name)
        if s > high then
            winner, high = player, s
        end
        points = points + (POINTS[trick[i].rank.short_name] or 0)
        player = game:player_left_of(player)
    end
    for i = 1, count do
        transfer(game, trick, game.table.player_piles[winner]["won"])
    end
    self.state["points_" .. winner.id] = (self.state["points_" .. winner.id] or 0) + points
    console.write(self.resources:get_string("game.trick_won", winner.name, points) .. "\n")
    self.state.leader = winner.id
    player = winner
    for i = 1, count do
        local from_stock = #piles["stock"] > 0
        local source = from_stock and piles["stock"] or piles["briscola"]
        if #source > 0 then
            transfer(game, source, player.hand, from_stock)
        end
        player = game:player_left_of(player)
    end
    if #winner.hand > 0 then
        game:set_current_player(winner)
    else
        self:finish()
    end
end

-- Counts each player's card points and ends the game: the one with most wins, equal points draw.
function PlayState:finish()
    local game = self.game
    local first = game.context:get_players()[1]
    local second = game:player_left_of(first)
    local a, b = self.state["points_" .. first.id] or 0, self.state["points_" .. second.id] or 0
    if a < b then
        first, second, a, b = second, first, b, a
    end
    local result = a == b and self.resources:get_string("end.drawn", a)
        or self.resources:get_string("end.won", first.name, a, second.name, b)
    console.write(result .. "\n")
    game:set_current_player(nil)
    -- The end page is there before the players' states tell the app to show it.
    game:set_state(EndState:new{ result = result })
    first:set_state{ game = game, state = a == b and PlayerState.DRAWN or PlayerState.WON }
    second:set_state{ game = game, state = a == b and PlayerState.DRAWN or PlayerState.LOST }
end

-- Plays the first card of the player's hand onto the trick, as the app's "Play" button asks.
PlayAction = Action.extend()

function PlayAction:execute(principal_id, game)
    local player = game:get_player(principal_id)
    local trick = game.table.piles["trick"]
    game:perform_operation(player, ops.new_card_transfer_operation{
        dest_pile = trick,
        dest_index = #trick + 1,
        card_expression = { source_pile = player.hand, start_index = 1, end_index = 1 },
    })
    console.write(game.game_provider.resources:get_string("game.played", player.name) .. "\n")
end

-- The game is over: the end page tells the result.
EndState = GameState:extend("EndState", {})

function EndState:enter(game)
    self.message_provider = {
        get_messages = function() return {} end,
        get_message = function(provider, message_id, player)
            if message_id == GameState.VICTORY_MESSAGE_ID then
                return { title = self.resources:get_string("end.title"), html_body = "<p>" .. self.state.result .. "</p>" }
            end
        end,
    }
end

function EndState:get_what_next(player)
    return self.state.result
end

return Briscola
