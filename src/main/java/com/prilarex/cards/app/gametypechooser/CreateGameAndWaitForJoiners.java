/*
 * A serialized continuation run with the chooser activity as its environment and a state Bundle.
 * It removes any existing game-context fragment, then creates and joins a game from the server
 * URI, template owner, game type, P2P flag and auth result stored in the bundle. The new context
 * is added under the tag "gameContext", after which showWanger is called. A ProcessingException
 * shows an exception dialog instead.
 */
package com.prilarex.cards.app.gametypechooser;

import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;

import com.prilarex.cards.app.lobby.AbstractLobbyActivity;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.util.android.MessageDialogFragment;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.utils.SerializableCallback;

import java.util.UUID;

import javax.ws.rs.ProcessingException;

class CreateGameAndWaitForJoiners implements SerializableCallback<Context> {

    private static final long serialVersionUID = 1L;

    @Override
    public void call(Context context) {
        final GameTypeChooserActivity env = (GameTypeChooserActivity) context.environment;
        try {
            Bundle argState = context.state;
            // The old context is removed first so only the new one is left under the shared
            // fragment tag.
            if (env.getGameContext() != null) {
                env.getFragmentManager().beginTransaction().remove(env.getGameContext()).commit();
            }
            Uri serverUri = Uri.parse(argState.getString("serverUri"));
            // Defaults to a non-P2P game when the key is absent.
            boolean isP2P = argState.getBoolean("isP2P", false);
            GameContext ctx = GameContext.createAndJoinGame(serverUri,
                    (UUID)argState.getSerializable("templateOwner"),
                    argState.getString("gameType"),
                    isP2P,
                    AbstractLobbyActivity.getAuthResult(argState));
            // The start callback is registered before the fragment is added and committed.
            ctx.doAfterStarted(((GameTypeChooserActivity)context.environment).onGameContextStarted);
            final FragmentTransaction fragmentTransaction = env.getFragmentManager().beginTransaction();
            fragmentTransaction.add(ctx, "gameContext");
            fragmentTransaction.commit();
            env.showWanger();

        } catch (ProcessingException e) {
            MessageDialogFragment.showExceptionDialog(env.getFragmentManager(), e);
        }
    }
}
