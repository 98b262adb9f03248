/*
 * Extends the Java table view with a Lua face. Each instance owns a Lua table holding a jobject
 * back-reference, a piles view and a player_piles view, and that table's metatable is a shared
 * Table prototype serving help and add_pile. The prototype is created once per Globals, stored
 * there, and reused for later tables. The Lua table is transient, so it is rebuilt from the game's
 * globals after deserialization, and getLuaInstance hands it to callers.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.UUID;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJTable extends TableView {
    private static final long serialVersionUID = 1L;
    @GlobalHelp("The game table")
    private static final String GLOBAL_CLASS_NAME = "Table";
    @MethodHelp(value = "Add a pile to the table", args="table_pile", argDescriptions="The TablePile to add",
    isMethodCall = true)
    private static final String METHOD_ADD_PILE = "add_pile";
    @MethodHelp(value = "Help on this object", isMethodCall = true)
    private static final String METHOD_HELP = "help";
    @FieldHelp("The common piles on the table. This is a table, it can be indexed by pile ID, or by pile name, or it" +
            " can be iterated over as a list with ipairs.")
    private static final String FIELD_PILES = "piles";
    @FieldHelp("The player-specific piles on the table. This is a table, it can be indexed by player")
    private static final String FIELD_PLAYER_PILES = "player_piles";

    @SuppressFBWarnings("NM")
    private static final TwoArgFunction add_pile = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue pile) {
            LuaJTable tableView = LuaUtils.getJObject(self.checktable(), LuaJTable.class);
            TablePileView tpv = (TablePileView) pile.checkuserdata(TablePileView.class);
            if (tpv.getOwner() == null) {
                tableView.addPile(tpv);
            } else {
                tableView.addPile(tpv.getOwner(), tpv);
            }
            return NIL;
        }
    };

    /**
     * Serves as __index for the player_piles userdata, whose self holds this LuaJTable. A Player
     * key returns that player's piles keyed by name, wrapped as the pile views' Lua instances. Any
     * other key gives nil.
     */
    private static final TwoArgFunction playerPilesIndex = new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue self, LuaValue key) {
            Object jobject = key.touserdata();
            LuaJTable table = (LuaJTable) self.checkuserdata(LuaJTable.class);
            LuaValue value;
            if (jobject instanceof Player) {
                // The raw cast assumes every pile stored for a player is a LuaJTablePileView.
                Map<String, LuaJTablePileView> pileMap = (Map) table.getPileMapForPlayer((Player) jobject);
                value = LuaUtils.asStringMap(pileMap, LuaJTablePileView.getLuaInstance);
            } else {
                value = NIL;
            }
            return value;
        }
    };

    private transient LuaTable instance;

    static LuaTable newInstance(Globals globals, LuaJTable jinstance) {
        LuaTable instance = LuaValue.tableOf();
        instance.set("jobject", LuaValue.userdataOf(jinstance));
        instance.setmetatable(prototype(globals));
        // piles and player_piles are stored raw on the instance, so lookups for them never reach
        // the prototype's __index.
        instance.set(FIELD_PILES, jinstance.piles());
        LuaTable playerPilesMetatable = LuaValue.tableOf();
        playerPilesMetatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        playerPilesMetatable.set(LuaValue.INDEX, playerPilesIndex);
        LuaValue playerPiles = LuaValue.userdataOf(jinstance);
        playerPiles.setmetatable(playerPilesMetatable);
        instance.set(FIELD_PLAYER_PILES, playerPiles);
        return instance;
    }

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    static LuaTable prototype(Globals globals) {
        LuaTable prototypeTable = null;
        if (globals != null) {
            // Reuses a Table global that is already a table, so every LuaJTable built against the
            // same Globals shares one prototype.
            prototypeTable = globals.get(GLOBAL_CLASS_NAME).opttable(null);
        }
        if (prototypeTable == null) {
            prototypeTable = LuaValue.tableOf();
            // The prototype is its own metatable. Instances whose metatable is this table
            // therefore send missed keys to the __index function below, which receives the
            // instance as self.
            prototypeTable.setmetatable(prototypeTable);
            prototypeTable.set(LuaValue.INDEX, new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue self, LuaValue key) {
                    LuaValue value;
                    switch (key.tojstring()) {
                        case METHOD_HELP:
                            value = LuaJHelp.help(LuaJTable.class);
                            break;
                        case METHOD_ADD_PILE:
                            value = add_pile;
                            break;
                        default:
                            value = NIL;
                    }
                    return value;
                }
            });
            // With null globals, a fresh unregistered prototype is returned on each call.
            if (globals != null) {
                globals.set(GLOBAL_CLASS_NAME, prototypeTable);
                LuaJHelp.register(LuaJTable.class);
            }
        }
        return prototypeTable;
    }

    public LuaJTable(Globals globals, EventBus eventBus) {
        super(eventBus);
        // Built here because the piles closures capture this object.
        this.instance = newInstance(globals, this);
    }

    private LuaTable piles() {
        LuaTable table = LuaValue.tableOf();
        table.setmetatable(table);
        table.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            @SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
            public LuaValue call(LuaValue arg1, LuaValue key) {
                TablePileView pile;
                // Integer keys are 1-based positions in getPiles: key 1 gives the first pile, and
                // 0 or a negative key gives nil.
                if (key.isint()) {
                    // Out-of-range positions yield nil so that ipairs stops at the end
                    pile = key.toint() > 0 ? Iterables.get(getPiles(), key.toint() - 1, null) : null;
                } else {
                    // A string that parses as a UUID is taken as a pile id; any other string is
                    // tried as a pile name.
                    String jkey = key.tojstring();
                    try {
                        UUID uuid = UUID.fromString(jkey);
                        pile = LuaJTable.this.getPile(uuid);
                    } catch (IllegalArgumentException e) {
                        pile = LuaJTable.this.getPile(jkey);
                    }
                }
                return pile != null ? ((LuaJTablePileView)pile).getLuaInstance() : NIL;
            }
        });
        return table;
    }

    LuaTable getLuaInstance() {
        return instance;
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // Deserialization does not restore the transient Lua table, so it is rebuilt here against
        // the owning game's globals once the superclass has finished.
        this.instance = newInstance(((LuaJGame)context.getGame()).getGlobals(), this);
    }
}
