-- A small game of Briscola: each player is dealt three cards, the next card is turned up as the
-- briscola (trumps) and the rest form the stock. Players take turns to play a card to the trick.
local classes = require "dorvolia.classes"
local ops = require "dorvolia.ops"
local console = require "dorvolia.console"

local HAND_SIZE = 3

Game.__index = Game
local Briscola = classes.extend(Game)

function Briscola:can_start()
    local n = #self.context:get_players()
    return n >= self.game_provider.min_players and n <= self.game_provider.max_players
end

function Briscola:get_default_match_threshold(match_type)
    return 1
end

function Briscola:get_setting_infos()
    return {}
end

local function new_pile(game, name, policy, x)
    return TablePile:new{
        game = game,
        name = name,
        policy = policy,
        x = x,
        y = 0,
        pile_orientation = TablePile.PILE_ORIENTATION_STACK,
    }
end

function Briscola:start(tbl)
    local stock = new_pile(self, "stock", TablePile.POLICY_FACE_DOWN, -TablePile.PILE_SPACING)
    local briscola = new_pile(self, "briscola", TablePile.POLICY_FACE_UP, 0)
    local trick = new_pile(self, "trick", TablePile.POLICY_FACE_UP, TablePile.PILE_SPACING)
    tbl:add_pile(stock)
    tbl:add_pile(briscola)
    tbl:add_pile(trick)

    local pack = self:create_pack(1)
    pack:shuffle()
    local players = self.context:get_players()
    for _, player in ipairs(players) do
        local cards = {}
        for i = 1, HAND_SIZE do
            cards[i] = pack:deal()
        end
        self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = player.hand, dest_index = 1, cards = cards })
    end
    self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = briscola, dest_index = 1, cards = { pack:deal() } })
    self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = stock, dest_index = 1, cards = pack.cards, is_face_down = true })
    console.write(self.game_provider.resources:get_string("game.dealt", HAND_SIZE) .. "\n")

    self:set_current_player(players[1])
    self:set_state(PlayState:new{})
end

-- The one state of play: the player whose turn it is may play the first card of their hand.
PlayState = GameState:extend("PlayState", {})

local function is_turn_of(game, player)
    local current = game:get_current_player()
    return current ~= nil and current.id == player.id
end

function PlayState:get_actions(player)
    if is_turn_of(self.game, player) and #player.hand > 0 then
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
    if name == "Play" and is_turn_of(self.game, player) then
        return PlayAction:new{ name = "Play" }
    end
    return nil
end

function PlayState:get_what_next(player)
    if is_turn_of(self.game, player) then
        return self.resources:get_string("what_next.your_turn")
    end
    local current = self.game:get_current_player()
    return current and self.resources:get_string("what_next.wait", current.name) or nil
end

-- Plays the first card of the player's hand onto the trick and passes the turn to the left.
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
    game:set_current_player(game:player_left_of(player))
end

return Briscola
