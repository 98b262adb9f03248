/*
 * Binds one row of the mods list: it shows the mod's title and wires a delete button and an info
 * button for that mod. Delete asks for confirmation and then sends a removal request to
 * ModsService. Info shows the mod's folder path under the local mods folder.
 */
package com.prilarex.cards.app.mods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;

import java.io.File;

/**
 * The ModsItemViewHolder controls the user experience in the list of installed Mods.
 */
class ModsItemViewHolder extends RecyclerView.ViewHolder
{
    private final TextView nameTextView;
    private final ImageView deleteButton;
    private final ImageView infoButton;

    public ModsItemViewHolder(View itemView) {
        super(itemView);
        nameTextView = (TextView)itemView.findViewById(R.id.mod_name_textview);
        deleteButton = (ImageView)itemView.findViewById(R.id.mod_delete_imageview);
        infoButton = (ImageView)itemView.findViewById(R.id.mod_info_imageview);
    }

    /**
     * Listeners are replaced on every bind, so a recycled holder always acts on the mod it
     * currently shows. The title is displayed, while the name identifies the mod to the service
     * and on disk.
     */
    void bind(final ModInfo mod) {
        nameTextView.setText(mod.title);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal runs inside ModsService. This row changes only after the
                                // service broadcasts ACTION_BROADCAST_MODS_UPDATED and the adapter
                                // re-queries.
                                CardsApplication.get().startService(new Intent(CardsApplication.get(), ModsService.class).setAction(ModsService.ACTION_REMOVE_MOD).putExtra(ModsService.EXTRA_MOD_NAME, mod.name));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setMessage(R.string.delete_mod_dialog_msg)
                        .show();
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is the mods folder joined with the mod name. For a mod named "sample",
                // that is the local mods folder plus "/sample".
                File modFolder = new File(CardsApplication.get().getLocalModsFolder(), mod.name);
                String message = v.getResources().getString(R.string.mod_info_dialog_msg, modFolder.toString());
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.mod_info_dialog_title)
                        .setPositiveButton(android.R.string.ok, null)
                        .setMessage(message)
                        .show();
            }
        });
    }
}
