// Stand-in for org.json.XML (the org.json reference library; its jar clashes at run time with
// Android's own org.json, so only this class is provided, built on Android's JSONObject/JSONArray
// and an XmlPullParser). toJSONObject(xml): each element becomes a key of its parent object;
// repeated elements become a JSONArray; attributes become keys; an element with neither
// attributes nor children becomes its trimmed text ("" when empty); text mixed with attributes or
// children goes under "content". Text values stay strings (no number/boolean coercion).
package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject root = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Keep prefixed names ("soap:Envelope") and xmlns attributes as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(string));
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    root.accumulate(name, readElement(parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException(e.getMessage());
        }
        return root;
    }

    /** Reads the element whose START_TAG the parser is on, up to its END_TAG. */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            obj.accumulate(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                obj.accumulate(name, readElement(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new JSONException("Unclosed tag");
            }
        }
        // Text pieces are joined into one string; org.json accumulates each piece under "content",
        // an array when there are several.
        String content = text.toString().trim();
        if (obj.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            obj.accumulate("content", content);
        }
        return obj;
    }
}
