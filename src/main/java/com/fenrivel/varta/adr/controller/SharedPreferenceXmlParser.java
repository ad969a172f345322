/*
 * Reads the bundled asset varta_preferences.xml with a pull parser and turns each preference
 * element into a PreferencesModel. Each model holds the element's id attribute and the text of its
 * key, defaultvalue and type children. All events are walked in one loop: a model is created at
 * the element's start tag, filled by child start tags, and added to the list at its end tag.
 * Returns the list, or null if the asset cannot be opened or parsed.
 */
package com.fenrivel.varta.adr.controller;

import android.content.Context;
import android.util.Log;

import com.fenrivel.varta.adr.controller.preferences.PreferencesModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SharedPreferenceXmlParser {

    private Context context;
    private static final String TAG = SharedPreferenceXmlParser.class.getSimpleName();

    public SharedPreferenceXmlParser(Context context) {
        this.context = context;
    }

    public ArrayList<PreferencesModel> getSharedPreferenceFromXml() {
        // Stays null unless a START_DOCUMENT event is seen, since the list is created only there.
        ArrayList<PreferencesModel> preferencesList = null;
        XmlPullParserFactory pullParserFactory;
        InputStream in_s = null;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            String VARTA_PREFERENCE = "varta_preferences.xml";
            in_s = context.getAssets().open(VARTA_PREFERENCE);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(in_s, null);

            Log.d(TAG, "getSharedPreferenceFromXml: Start " + System.currentTimeMillis());

            int eventType = parser.getEventType();
            PreferencesModel preferencesModel = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        preferencesList = new ArrayList<>();
                        break;

                    case XmlPullParser.END_TAG:
                        // Example: <preference id="a"><key>k</key><type>t</type></preference>
                        // yields one model with id a, key k and type t, and setDefaultValue is
                        // never called for it.
                        if (parser.getName().equalsIgnoreCase("preference") && preferencesModel != null && preferencesList != null) {
                            preferencesList.add(preferencesModel);
                        }
                        break;

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("preference")) {
                            preferencesModel = new PreferencesModel();
                            preferencesModel.setId(parser.getAttributeValue(null, "id"));
                        } else if (preferencesModel != null) {
                            switch (name) {
                                case "key":
                                    // nextText reads the child's text and leaves the parser on the
                                    // child's end tag, which the following next() moves past.
                                    preferencesModel.setKey(parser.nextText());
                                    break;
                                case "defaultvalue":
                                    preferencesModel.setDefaultValue(parser.nextText());
                                    break;
                                case "type":
                                    preferencesModel.setType(parser.nextText());
                                    break;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            Log.d(TAG, "getSharedPreferenceFromXml: End " + System.currentTimeMillis());
            // Returning from inside try still runs finally, so the asset stream is closed on
            // success too.
            return preferencesList;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in_s != null) {
                try {
                    in_s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after a parser or I/O exception.
        return null;
    }
}
