-- Deals two cards to each player, each card offset as if thrown; the player whose turn it is plays
-- the first card of their hand to the middle pile.
local classes = require "dorvolia.classes"
local ops = require "dorvolia.ops"
local console = require "dorvolia.console"

local HAND_SIZE = 2

Game.__index = Game
local HighCard = classes.extend(Game)

function HighCard:can_start()
    return #self.context:get_players() == 2
end

function HighCard:get_default_match_threshold(match_type)
    return 1
end

function HighCard:get_setting_infos()
    return {}
end

function HighCard:start(tbl)
    local middle = TablePile:new{
        game = self,
        name = "middle",
        policy = TablePile.POLICY_FACE_UP,
        x = 0,
        y = 0,
        pile_orientation = TablePile.PILE_ORIENTATION_STACK,
    }
    tbl:add_pile(middle)

    local pack = self:create_pack(1)
    pack:shuffle()
    local players = self.context:get_players()
    for _, player in ipairs(players) do
        local cards = {}
        for i = 1, HAND_SIZE do
            cards[i] = pack:deal():with_offset(3, 4)
        end
        self:perform_operation(nil, ops.new_card_add_operation{ dest_pile = player.hand, dest_index = 1, cards = cards })
    end
    console.write(self.game_provider.resources:get_string("game.dealt", HAND_SIZE) .. "\n")

    self:set_current_player(players[1])
    self:set_state(PlayState:new{})
end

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

PlayAction = Action.extend()

function PlayAction:execute(principal_id, game)
    local player = game:get_player(principal_id)
    local middle = game.table.piles["middle"]
    game:perform_operation(player, ops.new_card_transfer_operation{
        dest_pile = middle,
        dest_index = #middle + 1,
        card_expression = { source_pile = player.hand, start_index = 1, end_index = 1 },
    })
    console.write(game.game_provider.resources:get_string("game.played", player.name) .. "\n")
    game:set_current_player(game:player_left_of(player))
end

return HighCard
