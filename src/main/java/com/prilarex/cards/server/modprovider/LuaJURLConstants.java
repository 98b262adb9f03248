/*
 * Publishes two URL paths to Lua scripts as a read-only global named url_constants: a userdata
 * over this object whose shared metatable answers lookups. register must be called on a script
 * environment to make it visible there, lookups return only the path component of each URI, and
 * unknown keys give nil.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
public class LuaJURLConstants {
    @FieldHelp("URL path to the current game REST endpoint")
    public static final String FIELD_GAME_ENDPOINT_PATH = "game_endpoint_path";

    @FieldHelp("URL path to static content from the mod static/ folder")
    public static final String FIELD_STATIC_CONTENT_PATH = "static_content_path";

    @GlobalHelp("Useful URL Constants")
    public static final String GLOBAL_INSTANCE_NAME = "url_constants";

    private static final LuaValue metatable = LuaValue.tableOf();
    static
    {
        // __metatable is false so scripts cannot fetch the shared metatable.
        metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
        metatable.set(LuaValue.INDEX, new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue self, LuaValue key)
            {
                LuaJURLConstants instance = (LuaJURLConstants) self.touserdata();
                if (instance != null) {
                    switch(key.tojstring()) {
                        case FIELD_GAME_ENDPOINT_PATH:
                            URI endpointPath = instance.gameEndpointPath;
                            // The game endpoint URI may be null, in which case the key falls
                            // through to nil.
                            if (endpointPath != null) {
                                return valueOf(endpointPath.getPath());
                            }
                            break;
                        case FIELD_STATIC_CONTENT_PATH:
                            // Only getPath is exposed, so scripts see just the path part of the
                            // content URI, without scheme or host.
                            return valueOf(instance.contentPath.getPath());
                    }
                }
                return NIL;
            }
        });
    }
    private final URI contentPath;
    private final URI gameEndpointPath;

    public LuaJURLConstants(URI contentPath, URI gameEndpointPath) {
        this.contentPath = contentPath;
        this.gameEndpointPath = gameEndpointPath;
    }

    public void register(LuaTable environment) {
        environment.set(GLOBAL_INSTANCE_NAME, LuaValue.userdataOf(this, metatable));
    }

}
