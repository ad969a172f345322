/*
 * Shows the picture of the first call's party in the centre of the audio call screen. On attach it
 * registers itself with the hosting CallActivity. Each time it resumes, it looks the first call's
 * number up in the phone's contacts and loads that contact's photo URI with Picasso. When there is
 * no call, no number, no match or no photo, it shows the contact badge.
 */
package com.fenrivel.varta.adr.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.squareup.picasso.Picasso;

/**
 * Centre of the call screen during an audio call: the picture of the first call's party, taken
 * from the phone's contacts when the number is saved there, else the contact badge.
 */
public class AudioCallFragment extends Fragment {

    /**
     * Set in onCreateView and used in onResume, which runs after the view exists.
     */
    private ImageView contactImage = null;

    /**
     * The host must be a CallActivity; the cast throws ClassCastException in any other activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((CallActivity) context).bindAudioFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_call_fragment, container, false);
        contactImage = view.findViewById(R.id.audio_call_contact_image);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lookup runs on every resume, so the picture follows the current first call when the
        // screen returns.
        ApplicationController applicationContext = ((CallActivity) requireActivity()).getApplicationController();
        String photoUri = null;
        // Only the call at index 0 is used; a null controller or an empty call list falls through
        // to the badge.
        if (applicationContext != null && !applicationContext.callList.isEmpty()) {
            String number = applicationContext.callList.get(0).contactNumber;
            // An empty number skips the contacts query, leaving photoUri null.
            Cursor phoneCursor = TextUtils.isEmpty(number) ? null
                    : DatabaseManager.getNativeContactFilterCursorForNumber(applicationContext, number);
            if (phoneCursor != null) {
                // Of several matching contact rows, only the first one's photo URI is read.
                if (phoneCursor.moveToFirst())
                    photoUri = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                // The cursor is closed whether or not a row was found.
                phoneCursor.close();
            }
        }
        // The badge also serves as Picasso's placeholder and error image, so a URI that fails to
        // load still ends on the badge.
        if (TextUtils.isEmpty(photoUri))
            contactImage.setImageResource(R.drawable.contact_badge);
        else
            Picasso.with(requireActivity()).load(photoUri).placeholder(R.drawable.contact_badge)
                    .error(R.drawable.contact_badge).into(contactImage);
    }
}
