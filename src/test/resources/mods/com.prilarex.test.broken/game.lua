return Game
