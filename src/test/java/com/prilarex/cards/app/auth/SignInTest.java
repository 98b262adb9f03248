/*
 * Robolectric tests of the sign-in screen and the name dialog. The join test creates a Hearts game
 * on the local server over HTTP and taps it in the game chooser. Since Robolectric only records
 * started activities, the test builds ClientAuthenticationActivity itself and hands its result
 * back to the paused chooser. After the name dialog, the intent for WaitForJoinersActivity carries
 * the AuthResult, whose credentials then read the hosted game from the server. The other tests
 * start the sign-in screen directly with an intent from signIn, or reach the name dialog from the
 * game type chooser, and all of them lean on the tap, read and shows helpers.
 */
package com.prilarex.cards.app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.io.ByteStreams;
import com.prilarex.cards.R;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.gamechooser.GameChooserActivity;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.joining.WaitForJoinersActivity;
import com.prilarex.cards.app.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /**
     * Joining a game on the internet server asks the player to sign in: anonymously, then with a
     * chosen name. The player is in the game under that name.
     */
    @Test
    public void anonymousSignInWithAChosenNameNamesThePlayerInTheNextGame() throws Exception
    {
        StandInDevice device = new StandInDevice().withLocalServer();
        // The returned root URL is joined with server/ paths so the test can talk to the server
        // directly, outside the app.
        String server = device.startLocalServer();
        // trim drops any line break after the game id in the response body.
        String gameId = read(server + "server/newGame?gameType=Hearts", null).trim();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.start_join_game_button).performClick();
        // The controller, not only the activity, is kept so the chooser can be paused and resumed
        // around the sign-in as the system would.
        ActivityController<GameChooserActivity> chooserController = device.nextController(start, GameChooserActivity.class);
        GameChooserActivity chooser = chooserController.get();
        ListView games = chooser.findViewById(android.R.id.list);
        device.idleUntil("the game", () -> StandInDevice.findText(games, "Hearts") != null);
        tap(games, "Hearts");

        // peek leaves the intent queued, so it can still be turned into the sign-in activity
        // below.
        device.idleUntil("the sign-in screen", () -> shadowOf(chooser).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(chooser).peekNextStartedActivity();
        chooserController.pause();
        ClientAuthenticationActivity auth = device.next(chooser, ClientAuthenticationActivity.class);
        device.idleUntil("the end of the sign-in", auth::isFinishing);
        // Robolectric delivers no activity results itself; the sign-in's result code and intent
        // are passed back by hand, matched by the original intent.
        shadowOf(chooser).receiveResult(signIn, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        chooserController.resume();

        // The dialog is matched by its text, as the latest dialog may be another one.
        device.idleUntil("the name dialog", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Choose the name other players will see."));
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.nameEditText)).setText("Robin");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // getNextStartedActivity removes the intent from the queue, so the one found is kept in
        // this array, which the lambda can write to.
        Intent[] joined = new Intent[1];
        device.idleUntil("the joined game", () -> (joined[0] = shadowOf(chooser).getNextStartedActivity()) != null);
        assertEquals(WaitForJoinersActivity.class.getName(), joined[0].getComponent().getClassName());
        AuthResult player = (AuthResult) joined[0].getSerializableExtra(WaitForJoinersActivity.EXTRA_AUTH_RESULT);
        assertEquals("anonymous", player.authType);
        assertEquals("Robin", player.name);
        // The player's userId and password sign the request; the answer must list the player under
        // the chosen name.
        String hostedGame = read(server + "server/hostedGames/" + gameId, player.userId + ":" + player.password);
        assertTrue(hostedGame, hostedGame.contains("<name>Robin</name>"));
    }

    /** The name dialog keeps its OK button disabled while the name is empty. */
    @Test
    public void emptyNameKeepsOkDisabled() throws Exception
    {
        StandInDevice device = new StandInDevice().withLocalServer();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.start_new_game_button).performClick();
        GameTypeChooserActivity chooser = device.next(start, GameTypeChooserActivity.class);
        ListView gameTypes = chooser.findViewById(R.id.game_type_chooser_fragment);
        device.idleUntil("the game types of the server", () -> StandInDevice.findText(gameTypes, "Solitaire") != null);
        tap(gameTypes, "Solitaire");
        device.idleUntil("the name dialog", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Choose the name other players will see."));
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = nameDialog.findViewById(R.id.nameEditText);
        Button ok = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled());
        // The button must follow every edit both ways: empty, one letter, then empty again.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Z");
        assertTrue(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
    }

    /**
     * Signing in as a guest where the players' pictures are shown asks first for the contacts;
     * leaving that question with Back still signs the player in as a guest and closes the sign-in.
     */
    @Test
    public void backOnTheContactsQuestionStillSignsInAsAGuest()
    {
        StandInDevice device = new StandInDevice();
        // Asking for avatar pictures is what brings the contacts question before the sign-in.
        ClientAuthenticationActivity auth = Robolectric.buildActivity(ClientAuthenticationActivity.class, signIn(true, "anonymous")).setup().get();
        device.idleUntil("the contacts question", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Use your name"));
        // Back is sent to the dialog itself, not to the activity.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();

        device.idleUntil("the end of the sign-in", auth::isFinishing);
        // RESULT_OK despite Back: the guest sign-in went on.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        AuthResult player = (AuthResult) shadowOf(auth).getResultIntent().getSerializableExtra(ClientAuthenticationActivity.EXTRA_AUTH_RESULT);
        assertEquals("anonymous", player.authType);
    }

    /**
     * Turning the device while the choice of sign-in shows brings the choice back on the new
     * screen, in place of the old one, and playing as a guest there signs in.
     */
    @Test
    public void theSignInChoiceComesBackAfterTurningTheDevice()
    {
        StandInDevice device = new StandInDevice();
        ActivityController<ClientAuthenticationActivity> controller =
                Robolectric.buildActivity(ClientAuthenticationActivity.class, signIn(false, "anonymous", "facebook")).setup();
        device.idleUntil("the choice", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Sign in with"));
        // Kept so the rebuilt screen's dialog can be told apart from this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // Destroys and rebuilds the activity, as turning the device does.
        controller.recreate();
        // A still-showing old dialog would pass the text check, so the latest dialog must also
        // differ from it.
        device.idleUntil("the choice again", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shows(ShadowAlertDialog.getLatestAlertDialog(), "Sign in with"));
        assertFalse("the old choice still shows", before.isShowing());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        StandInDevice.findText(choice.getWindow().getDecorView(), "Play as a guest").performClick();
        // After recreate, the controller holds the new activity, which is the one that finishes.
        ClientAuthenticationActivity auth = controller.get();
        device.idleUntil("the end of the sign-in", auth::isFinishing);
        AuthResult player = (AuthResult) shadowOf(auth).getResultIntent().getSerializableExtra(ClientAuthenticationActivity.EXTRA_AUTH_RESULT);
        assertEquals("anonymous", player.authType);
    }

    /** The intent that opens the sign-in screen for these providers, as the game screens send it. */
    private static Intent signIn(boolean needAvatarPic, String... providers)
    {
        return new Intent(RuntimeEnvironment.getApplication(), ClientAuthenticationActivity.class)
                .putStringArrayListExtra(ClientAuthenticationActivity.EXTRA_AUTH_PROVIDERS, new ArrayList<>(Arrays.asList(providers)))
                .putExtra(ClientAuthenticationActivity.EXTRA_NEED_AVATAR_PIC, needAvatarPic);
    }

    private static void tap(ListView list, String text)
    {
        // getPositionForView maps the found text's view to an adapter position, but getChildAt
        // counts only laid-out rows, so the first visible position is subtracted; for example,
        // position 5 with row 3 first visible is child 2.
        int position = list.getPositionForView(StandInDevice.findText(list, text));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static String read(String url, String credentials) throws IOException
    {
        URLConnection connection = new URL(url).openConnection();
        if (credentials != null) {
            // Basic authentication sends the Base64 of the UTF-8 bytes of user:password; with null
            // credentials no header is sent.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // The whole body is read as UTF-8; an HTTP error status makes getInputStream throw an
        // IOException, failing the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    private static boolean shows(AlertDialog dialog, String text)
    {
        // The dialog is null before any dialog has shown; isShowing rules out a dismissed one
        // still held as latest.
        return dialog != null && dialog.isShowing() && StandInDevice.findText(dialog.getWindow().getDecorView(), text) != null;
    }
}
