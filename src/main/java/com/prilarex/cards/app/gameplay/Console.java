/*
 * Drives the in-game console views. Typed commands go to the game client, and output arrives as
 * ConsoleMessage events on the client's event bus. The console registers on that bus only once a
 * game-joined callback fires, so onCreate must run first to add the listener, and onDestroy undoes
 * both steps. Incoming text has its tabs expanded, and lines scrolled above the top of the view
 * are cut off. Showing or hiding the whole console goes through a server setting, and the layout
 * changes only when the server reports success.
 */
package com.prilarex.cards.app.gameplay;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.lobby.GameContextAdapter;
import com.prilarex.cards.app.lobby.GameContextListener;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.websocket.api.ConsoleMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class Console implements GameController.ConsoleController {
    /**
     * Tab stops fall every 16 columns.
     */
    private static final int TAB_WIDTH = 16;
    private final GameController gameController;

    private final TextView consoleOutputTextView;
    private final EditText consoleInputEditText;
    private final View consoleLayout;
    private final View sendButton;
    private final ToggleButton hideButton;
    private final GameContextListener gameContextListener;
    /**
     * Set once the game-joined callback has registered on the event bus; onDestroy unregisters
     * only when it is true, and refreshConsole fetches only when it is true.
     */
    private boolean subscribed;

    Console(final GameController gameController) {
        this.gameController = gameController;
        Activity activity = gameController.getActivity();
        consoleOutputTextView = (TextView) activity.findViewById(R.id.console_output_textview);
        consoleInputEditText = (EditText) activity.findViewById(R.id.console_input_edittext);
        consoleLayout = activity.findViewById(R.id.console_layout);
        sendButton = activity.findViewById(R.id.console_send_button);
        consoleOutputTextView.setMovementMethod(new ScrollingMovementMethod());
        hideButton = ((ToggleButton) activity.findViewById(R.id.console_hide_button));
        consoleInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendCommand(v);
                    handled = true;
                }
                return handled;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(consoleInputEditText);
            }
        });
        // The toggle starts out matching the output view, so it is checked when the output is
        // invisible.
        hideButton.setChecked(consoleOutputTextView.getVisibility()== View.INVISIBLE);
        hideButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                consoleOutputTextView.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                // Re-syncing here is harmless because CompoundButton notifies listeners only when
                // the state actually changes. The refresh runs on every toggle, but it fetches
                // only when the console layout is visible.
                hideButton.setChecked(consoleOutputTextView.getVisibility()== View.INVISIBLE);
                refreshConsole();
            }
        });
        gameContextListener = new GameContextAdapter() {
            @Override
            public void onGameJoined(boolean rejoin, Throwable failure) {
                // Registering makes the @Subscribe method below start receiving console messages.
                gameController.getGameClient().getEventBus().register(Console.this);
                subscribed = true;
            }
        };
    }

    void onCreate() {
        gameController.addGameContextListener(gameContextListener);
    }

    void onDestroy() {
        if (subscribed) {
            gameController.getGameClient().getEventBus().unregister(this);
        }
        gameController.removeGameContextListener(gameContextListener);
    }

    @Subscribe
    public void onConsoleMessage(ConsoleMessage msg) {
        // Each segment is formatted on its own, so tab columns are counted from the start of the
        // segment rather than from the start of the line on screen.
        consoleOutputTextView.append(formattedText(msg.getBufferSegment()));
        truncateLines();
    }

    private void sendCommand(TextView v) {
        GameClient gameClient = gameController.getGameClient();
        // A successful reply is ignored here; only failures write anything to the output view.
        gameClient.executeCommand(v.getText().toString()).submit(new SimpleMainThreadCallback<String>(gameController.getActivity()) {
            @Override
            protected void completedImpl(String t) {
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                if (throwable instanceof WebApplicationException) {
                    WebApplicationException ex = (WebApplicationException) throwable;
                    // This writes the HTTP status when a response exists, otherwise the text "No
                    // response", followed by the exception message.
                    consoleOutputTextView.append(formattedText(String.format("%s: %s\n",
                            ex.getResponse() != null ? ex.getResponse().getStatus() : "No response",
                            ex.getMessage())));
                } else {
                    // The newline is added after formatting, so a null message still produces an
                    // empty line.
                    consoleOutputTextView.append(formattedText(throwable.getMessage()) + "\n");
                }
                truncateLines();
            }
        });
        // The input is cleared right after submitting, without waiting for the reply.
        consoleInputEditText.setText(null);
    }

    private void truncateLines() {
        // The offset at the view's top-left corner, scroll included, is the first visible
        // character. Everything before it is dropped so the text does not grow without bound; an
        // offset of 0 leaves the text as it is.
        int offset = consoleOutputTextView.getOffsetForPosition(0f, 0f);
        if (offset > 0) {
            consoleOutputTextView.setText(consoleOutputTextView.getText().toString().substring(offset));
        }
    }

    @Override
    public boolean isConsoleVisible() {
        return consoleLayout.getVisibility()== View.VISIBLE;
    }

    @Override
    public void setConsoleVisible(final boolean visible) {
        GameClient gameClient = gameController.getGameClient();
        if (gameClient != null) {
            // Without a game client nothing happens, and with one the layout changes only on a 2xx
            // reply.
            gameClient.putSetting("consoleEnabled", String.valueOf(visible))
                    .submit(new SimpleMainThreadCallback<Response>(gameController.getActivity()) {
                        @Override
                        protected void completedImpl(Response t) {
                            if (t.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                                // GONE removes the layout from the layout pass, while the output
                                // toggle uses INVISIBLE, which keeps its space.
                                consoleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                                refreshConsole();
                            }
                        }
                    });
        }
    }

    private void refreshConsole() {
        // A refresh replaces the whole output with the server's full console buffer. It happens
        // only once subscribed and while the layout is visible.
        if (subscribed && isConsoleVisible()) {
            GameClient gameClient = gameController.getGameClient();
            if (gameClient != null) {
                gameClient.getConsole().submit(
                        new SimpleMainThreadCallback<String>(consoleOutputTextView.getContext()) {
                            @Override
                            protected void completedImpl(String text) {
                                consoleOutputTextView.setText(formattedText(text));
                            }
                        }
                );
            }
        }
    }

    /**
     * Expands each tab to the next multiple of TAB_WIDTH and resets the column at \n or \r; null
     * gives an empty string. For example, "ab\tc" reaches column 2, the tab adds 14 spaces to
     * reach 16, and then c follows. A tab at column 0 adds a full 16 spaces because the do-while
     * always runs once.
     */
    private String formattedText(String text) {
        StringBuilder sb = new StringBuilder();
        int frontierCol = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i += 1) {
                char c = text.charAt(i);
                switch (c) {
                    case '\t':
                        do {
                            sb.append(' ');
                            frontierCol += 1;
                        } while((frontierCol % TAB_WIDTH) != 0);
                        break;
                    case '\n':
                    case '\r':
                        frontierCol = 0;
                        sb.append(c);
                        break;
                    default:
                        sb.append(c);
                        frontierCol += 1;
                }
            }
        }
        return sb.toString();
    }
}
