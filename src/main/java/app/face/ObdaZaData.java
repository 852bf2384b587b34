/*
 * Keeps a short rolling history of float-array samples, each tagged with a date and a type, and
 * converts it to and from a JSON string. addData appends a sample, then trims from the front until
 * at most maxEntries remain. loadJson clears the history and replays each stored record through
 * addData, so the same length check and trimming apply to loaded data. toJson writes every field
 * as a string and joins the values with ", ", which parseFloats splits back apart.
 */
package app.face;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObdaZaData {
    @NotNull
    public final ArrayList<DataPoint> entries;
    /**
     * Cap enforced by addData; the oldest entries, at the front of the list, are dropped first.
     */
    public final int maxEntries;
    @NotNull
    public final String tag;

    public static final class DataPoint {
        public final long date;
        @NotNull
        public final float[] values;
        public final int type;

        public DataPoint(long date, int type, @NotNull float[] values) {
            this.date = date;
            this.type = type;
            this.values = values;
        }

        @NotNull
        public final String valuesToString() {
            String string = "";
            for (int i = 0; i < this.values.length; i++) {
                string = string + this.values[i];
                if (i < this.values.length - 1) {
                    string = string + ", ";
                }
            }
            return string;
        }

        public final long getDate() {
            return this.date;
        }

        public final int getType() {
            return this.type;
        }

        @NotNull
        public final float[] getValues() {
            return this.values;
        }
    }

    public ObdaZaData() {
        this.tag = " [ ObdaZaData ] ";
        this.maxEntries = 3;
        this.entries = new ArrayList<>();
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    public final int getMaxEntries() {
        return this.maxEntries;
    }

    @NotNull
    public final ArrayList<DataPoint> getEntries() {
        return this.entries;
    }

    public final void addData(long date, int type, @NotNull float[] data) {
        // Arrays with fewer values than the 13 boxes are dropped without notice, including those
        // read by loadJson.
        if (data.length < EditSession.COMPANION.getRectCount()) {
            return;
        }
        DataPoint dataPoint = new DataPoint(date, type, data);
        this.entries.add(dataPoint);
        new StringBuilder().append("======================!!!!!!!!! addData : ").append(dataPoint.getDate()).append(" ================");
        // Example: with three entries stored, a fourth add makes the size 4, so one removeOldest
        // call drops index 0.
        if (this.entries.size() > this.maxEntries) {
            int size = this.entries.size() - this.maxEntries;
            for (int n = 0; n < size; n++) {
                removeOldest();
            }
        }
    }

    public final void removeOldest() {
        // An empty list is left as it is, instead of letting remove(0) throw.
        if (this.entries.size() == 0) {
        } else {
            this.entries.remove(0);
        }
    }

    @NotNull
    public final String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (DataPoint next : this.entries) {
                JSONObject jsonObject = new JSONObject();
                // All three fields are stored as JSON strings; loadJson's getLong and getInt parse
                // them back from those strings.
                jsonObject.put("date", String.valueOf(next.getDate()));
                jsonObject.put("type", String.valueOf(next.getType()));
                jsonObject.put("data", next.valuesToString());
                array.put(jsonObject);
            }
            array.toString();
            String string = array.toString();
            return string;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public final void loadJson(@NotNull String jsonString) {
        try {
            // Clearing comes before parsing, so a malformed string leaves the history empty, and a
            // failure partway through keeps the records read up to that point.
            this.entries.clear();
            JSONArray array = new JSONArray(jsonString);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                long date = jsonObject.getLong("date");
                int type = jsonObject.getInt("type");
                String string = jsonObject.getString("data");
                addData(date, type, parseFloats(string));
                new StringBuilder().append("[").append(i).append("] ").append(date).append(", ").append(string);
            }
        } catch (JSONException e) {
        }
    }

    @NotNull
    public final float[] parseFloats(@NotNull String data) {
        // Splitting on a bare comma leaves a leading space on every part after the first.
        // Float.parseFloat ignores surrounding whitespace, so "1.5, 2.0" yields {1.5, 2.0}.
        List<String> parts = StringsKt.split(data, new String[]{","}, false, 0);
        ArrayList<Float> values = new ArrayList<>();
        for (String part : parts) {
            values.add(Float.valueOf(Float.parseFloat(part)));
        }
        return CollectionsKt.toFloatArray(values);
    }
}
