-- A test mod for two players with the thirteen spades.
local spec = {}
for _, rank in ipairs({"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"}) do
    spec["PC." .. rank .. "S"] = true
end

return {
    min_players = 2,
    max_players = 2,
    default_deck = "standard54",
    deck_specification = spec,
    default_match_type = MatchType.SINGLE_HAND,
    supported_match_types = { MatchType.SINGLE_HAND },
}
