-- Briscola is played with the forty cards ace to seven and the three court cards of each suit.
local spec = {}
for _, suit in ipairs({"S", "H", "D", "C"}) do
    for _, rank in ipairs({"A", "2", "3", "4", "5", "6", "7", "J", "Q", "K"}) do
        spec["PC." .. rank .. suit] = true
    end
end

return {
    min_players = 2,
    max_players = 2,
    default_deck = "standard54",
    deck_specification = spec,
    default_match_type = MatchType.SINGLE_HAND,
    supported_match_types = { MatchType.SINGLE_HAND },
    supported_features = {
        [FEATURE_HELP_OBJECTIVE] = true,
        [FEATURE_HELP_WHATS_NEXT] = true,
    },
}
