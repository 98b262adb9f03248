/*
 * Builds the About screen: it shows a fixed version string and wires four buttons that open the
 * feedback dialog or start the legal, privacy and licence screens. It also shows a short install
 * ID taken from the stored "licence_id" preference. The ID is the MD5 hash of that value, cut by
 * formatHex to its first four bytes. The stored value itself never appears on screen, only eight
 * hex digits of its hash.
 */
package com.prilarex.cards.app.about;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.prilarex.cards.R;
import com.prilarex.cards.app.feedback.FeedbackDialogFragment;
import com.prilarex.cards.app.legal.LegalActivity;
import com.prilarex.cards.app.privacy.PrivacyActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A generic "About" fragment for displaying "About"-related information
 */
public class AboutFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.about_fragment, container, false);
        TextView versionTextView = (TextView) root.findViewById(R.id.textview_version);
        String versionText = "v0.7.15";
        if (!"Production".equals("Production"))
        {
            versionText += " Production";
        }
        versionTextView.setText(versionText);
        root.findViewById(R.id.about_feedback_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new FeedbackDialogFragment().show(getFragmentManager(), "feedbackDialogFragment");
            }
        });
        root.findViewById(R.id.about_legal_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), LegalActivity.class));
            }
        });
        root.findViewById(R.id.about_privacy_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
            }
        });
        root.findViewById(R.id.about_terms_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The terms button starts the same activity as the privacy button, differing only
                // by the bundled licence page passed as the intent's data URI.
                Intent licenceIntent = new Intent(getActivity(), PrivacyActivity.class);
                licenceIntent.setData(Uri.parse("file:///android_asset/about/licence.html"));
                startActivity(licenceIntent);
            }
        });

        TextView licenceIdTextView = (TextView) root.findViewById(R.id.licence_id_textview);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null when the preference was never written; a null or empty ID skips hashing and this
        // code leaves the text view untouched.
        String licenceId = sharedPreferences.getString("licence_id", null);
        if (!Strings.isNullOrEmpty(licenceId))
        {
            try
            {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                digester.reset();
                // String.getBytes uses the platform default charset, so for non-ASCII IDs the
                // bytes hashed, and the ID shown, follow that charset.
                byte[] digest = digester.digest(licenceId.getBytes());
                licenceIdTextView.setText(String.format("Install ID: %s", formatHex(digest)));
            } catch (NoSuchAlgorithmException ex)
            {
                // If MD5 is unavailable the failure is only logged and the screen still shows,
                // without an install ID.
                Logger.getLogger(AboutFragment.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return root;
    }

    /**
     * Hex-encodes only the first four bytes of the digest as eight lowercase digits; for example
     * bytes 0x0a, 0xff, 0x00, 0x7c give "0aff007c". The array must hold at least four bytes or
     * indexing throws; an MD5 digest has sixteen.
     */
    static String formatHex(byte[] digest)
    {
        StringBuilder resultBuilder = new StringBuilder();
        for (int i = 0; i < 4; ++i)
        {
            byte b = digest[i];
            // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff".
            resultBuilder.append(String.format("%02x", b & 0xff));
        }
        return resultBuilder.toString();
    }
}
