/*
 * Builds an AlertDialog whose title, message, buttons and custom content all come from the
 * library's own inflated layouts, set on a wrapped AlertDialog.Builder. As setters run, the
 * Builder fills those views, records the enabled buttons in a bitmask, and in create() shows
 * spacer views to balance one or two buttons. Button and list clicks go through delegates that
 * share a DialogInfo holder with the Builder. Only create() or show() stores the dialog there, so
 * one of them must run before a click can reach it.
 */
package com.prilarex.android.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilarex.android.util.R;

import java.util.List;

public class ThemeableAlertDialog {
    public static class Builder {
        private final TextView customTitleView;
        private final TextView messageTextView;
        private final Button button1;
        private final Button button2;
        private final Button button3;
        private final FrameLayout customPanel;
        private final AlertDialog.Builder builder;
        private final View leftButtonSpacer;
        private final View rightButtonSpacer;
        private final View messageContainer;
        private final View contentView;
        /**
         * Layout for single-choice rows, read from the theme in the constructor;
         * themeable_alert_list_item is the default.
         */
        private int listItemLayoutId;
        private int checkedItem;

        /**
         * Bitmask of the visible buttons built from the two masks below; only numButtons reads it.
         */
        private int enabledButtons;

        private static final int POSITIVE_BUTTON_MASK = 1;
        private static final int NEGATIVE_BUTTON_MASK = 2;
        /**
         * Whether create() shows spacer views around the buttons; the theme decides, and the
         * default is true.
         */
        private boolean spaceButtons;
        /**
         * The same instance goes to every click delegate, so a dialog stored here later is visible
         * to all of them.
         */
        private final DialogInfo dialogInfo = new DialogInfo();

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int style) {
            // A style of 0 uses the single-argument AlertDialog.Builder constructor.
            if (style != 0) {
                builder = new AlertDialog.Builder(context, style);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            // Both layouts are inflated with the builder's context so they take the dialog theme,
            // and with no parent so the dialog can attach them.
            final View root = LayoutInflater.from(builder.getContext()).inflate(R.layout.themeable_alert_dialog_title, null);
            customTitleView = (TextView) root.findViewById(R.id.custom_title_view);
            contentView = LayoutInflater.from(builder.getContext()).inflate(R.layout.themeable_alert_dialog_view, null);
            messageTextView = (TextView)contentView.findViewById(R.id.message);
            button1 = (Button) contentView.findViewById(R.id.button1);
            button2 = (Button) contentView.findViewById(R.id.button2);
            button3 = (Button) contentView.findViewById(R.id.button3);
            leftButtonSpacer = contentView.findViewById(R.id.leftSpacer);
            rightButtonSpacer = contentView.findViewById(R.id.rightSpacer);
            messageContainer = contentView.findViewById(R.id.messageContainer);
            customPanel = (FrameLayout) contentView.findViewById(R.id.customPanel);
            // Reads the ThemeableAlertDialog attributes with alertDialogStyle as the default style
            // attribute; the TypedArray must be recycled once both values are read.
            TypedArray a =
                    builder.getContext().obtainStyledAttributes(null, R.styleable.ThemeableAlertDialog,
                            android.R.attr.alertDialogStyle, 0);
            listItemLayoutId = a.getResourceId(R.styleable.ThemeableAlertDialog_singleChoiceItemLayout, R.layout.themeable_alert_list_item);
            spaceButtons = a.getBoolean(R.styleable.ThemeableAlertDialog_spaceButtons, true);
            a.recycle();
            // The content layout is always the dialog's view, and Builder.setView puts caller
            // views inside its customPanel instead of replacing it.
            builder.setView(contentView);
        }

        public Context getContext() {
            return builder.getContext();
        }

        /**
         * Each setTitle overload installs the same customTitleView as the custom title, so the
         * title, and any icon set on it, appears only once one of them is called.
         */
        public Builder setTitle(int titleId) {
            customTitleView.setText(titleId);
            builder.setCustomTitle(customTitleView);
            return this;
        }

        public Builder setTitle(String title) {
            customTitleView.setText(title);
            builder.setCustomTitle(customTitleView);
            return this;
        }

        public Builder setTitle(CharSequence dialogTitle) {
            customTitleView.setText(dialogTitle);
            builder.setCustomTitle(customTitleView);
            return this;
        }

        /**
         * Hides the message and adds the view to customPanel, and the view must not already have a
         * parent. A later setMessage makes the message visible again, so both show.
         */
        public Builder setView(View view) {
            messageContainer.setVisibility(View.GONE);
            customPanel.setVisibility(View.VISIBLE);
            customPanel.addView(view);
            return this;
        }

        /**
         * Spacers follow the button count: one button shows both spacers, two show only the left
         * one, and none changes nothing. The created dialog is stored for the click delegates.
         */
        public AlertDialog create() {
            if (spaceButtons) {
                if (numButtons() == 1) {
                    leftButtonSpacer.setVisibility(View.VISIBLE);
                    rightButtonSpacer.setVisibility(View.VISIBLE);
                } else if (numButtons() == 2) {
                    leftButtonSpacer.setVisibility(View.VISIBLE);
                }
            }
            AlertDialog alertDialog = builder.create();
            dialogInfo.dialog = alertDialog;
            return alertDialog;
        }

        /**
         * A button is shown and its mask bit set only when both a nonzero text id and a listener
         * are given; otherwise it is hidden and the bit is cleared. The delegate is attached
         * either way, and a text id of 0 keeps the current label.
         */
        private void setButton(int buttonIndex, int buttonMask, Button button, int txtId, DialogInterface.OnClickListener lsnr) {
            if (txtId != 0 && lsnr != null) {
                enabledButtons |= buttonMask;
                button.setVisibility(View.VISIBLE);
            } else {
                enabledButtons &= ~buttonMask;
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new OnClickDelegate(buttonIndex, lsnr, dialogInfo));
            if (txtId != 0) {
                button.setText(txtId);
            }
        }

        /**
         * Same rules as the int overload, except that the text is always applied, null included.
         */
        private void setButton(int buttonIndex, int buttonMask, Button button, CharSequence txt, DialogInterface.OnClickListener lsnr) {
            if (txt != null && lsnr != null) {
                enabledButtons |= buttonMask;
                button.setVisibility(View.VISIBLE);
            } else {
                enabledButtons &= ~buttonMask;
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new OnClickDelegate(buttonIndex, lsnr, dialogInfo));
            button.setText(txt);
        }

        private void setButton(int buttonIndex, int buttonMask, Button button, DialogInterface.OnClickListener lsnr) {

        }

        public Builder setPositiveButton(int txtId, DialogInterface.OnClickListener lsnr) {
            setButton(DialogInterface.BUTTON_POSITIVE, POSITIVE_BUTTON_MASK, button1, txtId, lsnr);
            return this;
        }

        public Builder setPositiveButton(CharSequence txt, DialogInterface.OnClickListener lsnr) {
            setButton(DialogInterface.BUTTON_POSITIVE, POSITIVE_BUTTON_MASK, button1, txt, lsnr);
            return this;
        }

        /**
         * button2 carries the negative button, and a click on it also cancels the dialog (see
         * OnClickDelegate).
         */
        public Builder setNegativeButton(int txtId, DialogInterface.OnClickListener lsnr) {
            setButton(DialogInterface.BUTTON_NEGATIVE, NEGATIVE_BUTTON_MASK, button2, txtId, lsnr);
            return this;
        }

        public Builder setNegativeButton(CharSequence txt, DialogInterface.OnClickListener lsnr) {
            setButton(DialogInterface.BUTTON_NEGATIVE, NEGATIVE_BUTTON_MASK, button2, txt, lsnr);
            return this;
        }

        /**
         * Each setMessage overload makes the message container visible, even after setView has
         * hidden it.
         */
        public Builder setMessage(int msgId) {
            messageTextView.setText(msgId);
            messageContainer.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setMessage(CharSequence msg) {
            messageTextView.setText(msg);
            messageContainer.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setMessage(Spanned spanned) {
            messageTextView.setText(spanned);
            messageContainer.setVisibility(View.VISIBLE);
            return this;
        }

        public void show() {
            // builder.show() creates and shows the dialog in one step, and storing the result lets
            // the click delegates reach it.
            dialogInfo.dialog = builder.show();
        }

        public Builder setIcon(int appicon) {
            // Places the icon on the start side of the custom title, which is the right side in
            // right-to-left layouts.
            customTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(appicon, 0, 0, 0);
            return this;
        }

        public Builder setIcon(Drawable dialogIcon) {
            customTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(dialogIcon, null, null, null);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            builder.setOnDismissListener(onDismissListener);
            return this;
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            builder.setOnCancelListener(onCancelListener);
        }

        /**
         * Shows items as a single-choice ListView in place of the message, using listItemLayoutId
         * for each row. A checkedItem of -1 leaves no row checked. A row click passes its position
         * as the which argument, so tapping the third item passes 2.
         */
        public Builder setSingleChoiceItems(final List<String> items, final int checkedItem, final DialogInterface.OnClickListener listener) {
            this.checkedItem = checkedItem;
            final ListView dialogView = new ListView(getContext());
            final ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getContext(), listItemLayoutId, items) {
                    };
            dialogInfo.adapter = adapter;
            dialogView.setAdapter(adapter);
            dialogView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (checkedItem != -1) {
                dialogView.setItemChecked(checkedItem, true);
            }
            dialogView.setOnItemClickListener(new ListItemOnCickDelegate(dialogInfo, listener));
            setView(dialogView);
            return this;
        }

        /**
         * Counts the set bits of enabledButtons: 3 (both masks) gives 2, and 2 (negative only)
         * gives 1.
         */
        private int numButtons() {
            int numButtons = 0;
            if ((enabledButtons & POSITIVE_BUTTON_MASK) != 0) {
                numButtons++;
            }
            if ((enabledButtons & NEGATIVE_BUTTON_MASK) != 0) {
                numButtons++;
            }
            return numButtons;
        }

    }

    /**
     * Mutable holder shared by the Builder and its delegates: create() or show() fills in dialog,
     * and setSingleChoiceItems fills in adapter.
     */
    private static class DialogInfo {
        DialogInterface dialog;
        ListAdapter adapter;
    }

    private static class OnClickDelegate implements View.OnClickListener {
        private final int buttonType;
        private final DialogInterface.OnClickListener listener;
        private final DialogInfo dialogInfo;

        public OnClickDelegate(int buttonType, DialogInterface.OnClickListener listener, DialogInfo dialogInfo) {
            this.buttonType = buttonType;
            this.listener = listener;
            this.dialogInfo = dialogInfo;
        }

        /**
         * Calls the caller's listener first with the stored dialog and button type, then closes
         * the dialog. For BUTTON_NEGATIVE the order is the listener, then cancel(), which also
         * fires any cancel listener, then dismiss(); other types only dismiss.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(dialogInfo.dialog, buttonType);
            }
            switch (buttonType) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInfo.dialog.cancel();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                default:
                    break;
            }
            dialogInfo.dialog.dismiss();
        }
    }

    private static class ListItemOnCickDelegate implements AdapterView.OnItemClickListener {
        private final DialogInfo dialogInfo;
        private final DialogInterface.OnClickListener listener;

        public ListItemOnCickDelegate(final DialogInfo dialogInfo, final DialogInterface.OnClickListener listener) {
            this.dialogInfo = dialogInfo;
            this.listener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                listener.onClick(dialogInfo.dialog, position);
            }
            // Dismisses after any row click, whether or not a listener was given.
            dialogInfo.dialog.dismiss();
        }
    }
}
