package com.fenrivel.varta.adr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Orders the codecs of the four codec lists (codec_list_type 0 cellular audio, 1 cellular video,
 * 2 Wi-Fi audio, 3 Wi-Fi video). Without the extra it lists the four lists; with it, it shows that
 * list in priority order, and a tap moves a codec one place up. Each order is kept in the
 * preference "codec_preference_" + type as comma-separated rtpmap names.
 */
public class CodecsListActivity extends ListScreenActivity {

    private static final String[] AUDIO_CODECS = {AppConstants.CODEC_PCMU, AppConstants.CODEC_PCMA,
            AppConstants.CODEC_G722, AppConstants.CODEC_G729, AppConstants.CODEC_GSM, AppConstants.CODEC_iLBC};
    private static final String[] VIDEO_CODECS = {AppConstants.CODEC_H264, AppConstants.CODEC_VP8,
            AppConstants.CODEC_H263, AppConstants.CODEC_MP4V_ES};
    private int listType = -1;

    /** The codecs of a list in priority order, first the most preferred. */
    public static List<String> getCodecList(int listType) {
        String stored = ApplicationController.sharedPreference.getString(AppConstants.CODEC_PREFERENCE + "_" + listType, "");
        // Odd list types are the video lists.
        String[] codecs = TextUtils.isEmpty(stored) ? ((listType & 1) == 1 ? VIDEO_CODECS : AUDIO_CODECS) : stored.split(",");
        return new ArrayList<>(Arrays.asList(codecs));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = getIntent().getIntExtra(AppConstants.KEY_CODEC_LIST_TYPE, -1);
        setScreenTitle(R.string.pref_codecs);
        if (listType >= 0) {
            setTitle(getResources().getStringArray(R.array.codec_list_types)[listType]);
        }
    }

    @Override
    void refresh() {
        List<String[]> rows = new ArrayList<>();
        if (listType < 0) {
            for (String name : getResources().getStringArray(R.array.codec_list_types)) {
                rows.add(new String[]{name, ""});
            }
        } else {
            List<String> codecs = getCodecList(listType);
            for (int i = 0; i < codecs.size(); i++) {
                rows.add(new String[]{codecs.get(i).split("/")[0], (i + 1) + ". " + getString(R.string.codec_move_hint)});
            }
        }
        showRows(rows, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listType < 0) {
            startActivity(new Intent(this, CodecsListActivity.class).putExtra(AppConstants.KEY_CODEC_LIST_TYPE, position));
            return;
        }
        if (position > 0) {
            List<String> codecs = getCodecList(listType);
            codecs.add(position - 1, codecs.remove(position));
            ApplicationController.sharedPreference.edit()
                    .putString(AppConstants.CODEC_PREFERENCE + "_" + listType, TextUtils.join(",", codecs)).apply();
            refresh();
        }
    }
}
