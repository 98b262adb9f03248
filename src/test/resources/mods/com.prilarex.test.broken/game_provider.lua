-- A test mod whose script fails: it indexes a global that does not exist.
return {
    min_players = 2,
    max_players = no_such_table.max_players,
    default_deck = "standard54",
}
