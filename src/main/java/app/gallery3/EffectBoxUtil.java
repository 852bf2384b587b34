/*
 * Singleton helper that builds effect lists and renders sketch effects. The static block fills the
 * icon and name tables. createItemAdapter and addFilterItems turn the skin and filter tables into
 * list entries, and addTemplateItems turns ICONS_90 into template entries. addSavedItems reads
 * saved rows from FaceDatabase and trims the list and the table to 30. renderSketch maps a sketch
 * index to raw texture resources. It reloads a stored result when its file exists; otherwise it
 * copies the textures to storage and runs the native multi-pattern sketch. OptionTable is a
 * separate key/value option store with a current mode.
 */
package app.gallery3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.consent.FaceDatabase;
import app.consent.FileUtil;
import app.consent.PatternFileStore;
import app.editor.MainViewModel;
import app.effectlist.ItemAdapter;
import app.filter.FilterAdapter;

import com.velvitia.face.follow.R;
import com.velvitia.face.follow.ui.warptemplate.WarpTemplateFragment;
import com.velvitia.face.follow.util.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class EffectBoxUtil {
    public static final int SAVED_LIMIT       = 3;
    @NotNull
    public static final EffectBoxUtil INSTANCE;
    @NotNull
    public static final String TAG = " [ EffectBoxUtil ]";
    /**
     * Type codes given to EffectItem. TYPE_SAVED is only used as the database query type; saved
     * rows are turned into TYPE_TEMPLATE items.
     */
    public static final int TYPE_TEMPLATE     = 1;
    public static final int TYPE_FILTER       = 2;
    public static final int TYPE_SAVED        = 3;
    /**
     * FILTER_ICONS and SKETCH_NAMES are parallel by index. Both loops size themselves by
     * FILTER_ICONS and read SKETCH_NAMES at the same index, so the two arrays must stay the same
     * length (11 each).
     */
    @NotNull
    public static final int[] FILTER_ICONS;
    @NotNull
    public static final String[] SKETCH_NAMES;
    /**
     * SKIN_ICONS and SKIN_NAMES are parallel by index (11 each). The simple skin icon appears at
     * both index 0 ("Original") and index 5 ("Simple").
     */
    @NotNull
    public static final int[] SKIN_ICONS;
    @NotNull
    public static final String[] SKIN_NAMES;

    @NotNull
    public final String[] getSketchNames() {
        return SKETCH_NAMES;
    }

    @NotNull
    public final int[] getFilterIcons() {
        return FILTER_ICONS;
    }

    @NotNull
    public final String[] getSkinNames() {
        return SKIN_NAMES;
    }

    @NotNull
    public final int[] getSkinIcons() {
        return SKIN_ICONS;
    }

    /**
     * Returns null when context is null, when the model gives no sketch path or cache path, or
     * when any texture copy fails. Otherwise it returns a new RGB_565 bitmap the same size as
     * bmpBase, either loaded from the stored result or filled by the native renderer.
     */
    @Nullable
    public final Bitmap renderSketch(@Nullable Context context,
                                     int index,
                                     @NotNull MainViewModel model,
                                     @NotNull Bitmap bmpBase) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(bmpBase, "bmpBase");
        if (context == null) {
            return null;
        }
        int[] selected;
        // textures in /res/raw to gen drawing
        int[] patternRes = new int[]{R.raw.pencil1};
        String patternPrefix = "pencil"; // prefix of pencil1.jpg and pencil2.jpg
        // Indexes 1 to 5 all pick the same single pencil texture. Indexes 8, 9 and 10 pick two
        // textures each. Case 0xB has no break and falls into the empty default, so its
        // assignments still stand.
        switch(index) {
            case 1:
                selected = new int[]{R.raw.pencil1};
                patternRes = selected;
                patternPrefix = "pencil";
                break;
            case 2:
                selected = new int[]{R.raw.pencil1};
                patternRes = selected;
                patternPrefix = "pencil";
                break;
            case 3:
                selected = new int[]{R.raw.pencil1};
                patternRes = selected;
                patternPrefix = "pencil";
                break;
            case 4:
                selected = new int[]{R.raw.pencil1};
                patternRes = selected;
                patternPrefix = "pencil";
                break;
            case 5:
                selected = new int[]{R.raw.pencil1};
                patternRes = selected;
                patternPrefix = "pencil";
                break;
            case 6:
                selected = new int[]{R.raw.simplepen1};
                patternRes = selected;
                patternPrefix = "simplepen";
                break;
            case 7:
                selected = new int[]{R.raw.oil1};
                patternRes = selected;
                patternPrefix = "oil";
                break;
            case 8:
                selected = new int[]{R.raw.wet1, R.raw.wet2};
                patternRes = selected;
                patternPrefix = "wet";
                break;
            case 9:
                selected = new int[]{R.raw.softpen1, R.raw.softpen2};
                patternRes = selected;
                patternPrefix = "softpen";
                break;
            case 0xA:
                selected = new int[]{R.raw.pink1, R.raw.pink2};
                patternRes = selected;
                patternPrefix = "pink";
                break;

            // Index 11 pairs charcoal1 with softpen2. Under the "charcoal" prefix, the copy loop
            // stores them as charcoal1.jpg and charcoal2.jpg.
            case 0xB:
                selected = new int[]{R.raw.charcoal1, R.raw.softpen2};
                patternRes = selected;
                patternPrefix = "charcoal";
            default:
        }

        // The per-index sketch path is both the cache check and the output. If a file exists
        // there, it is loaded; otherwise the native call receives it as root, next to the rendered
        // bitmap.
        String root = model.getSketchPath(context, index);
        if (root == null) { return null; }
        new StringBuilder().append(" !!!======> ").append(index).append(" : ").append(root);

        Bitmap bmp = null;
        if(FileUtil.INSTANCE.fileExists(root)) { // reuse the stored result
            // The bitmap is sized from bmpBase, so a stored result is read into a bitmap with the
            // current base dimensions.
            bmp = Bitmap.createBitmap(bmpBase.getWidth(), bmpBase.getHeight(), Bitmap.Config.RGB_565);
            AppSettings.INSTANCE.getDefaultNativeProcessor().loadImagePPM(bmp, root);
        } else { // generate
            String path = model.getMainCachePath(context);
            if (path == null) {  return null; }
            // The base image is written to the main cache before that path is handed to the native
            // call as its source.
            model.saveMainCache(context, bmpBase);
            int n = patternRes.length;
            String patternDir = "";
            if(n>=1) {
                // Texture files are numbered from 1. For index 8 the loop copies wet1 as wet1.jpg
                // and wet2 as wet2.jpg. patternDir keeps the directory returned by the last copy,
                // and the native call builds the first texture's path from it.
                for (int i = 1; i <= n; i++) {
                    // copy from res/raw to local storage
                    String name = patternPrefix + i + ".jpg";  // pencil1.jpg, pencil2.jpg, ...
                    patternDir = PatternFileStore.INSTANCE.copyRawResourceToDir(context, patternRes[i - 1], name);
                    if(patternDir != null) {
                    } else {
                        // A failed copy aborts before any bitmap is allocated, so no partial
                        // render happens.
                        return null; // if failed
                    }
                }
            }

            bmp = Bitmap.createBitmap(bmpBase.getWidth(), bmpBase.getHeight(), Bitmap.Config.RGB_565);

            // The native call receives the cache source path, the output bitmap, the first texture
            // file, the texture count, the index and the output path. For index 9 it gets
            // patternDir + "/softpen1.jpg" with a count of 2.
            AppSettings.INSTANCE.getDefaultNativeProcessor().startSketchMultiPattern(path, bmp, patternDir + "/" + patternPrefix + "1.jpg", patternRes.length, index, root);
        }

        return bmp;
    }

    @NotNull
    public final String getTag() {
        return TAG;
    }

    /**
     * Builds a new ItemAdapter and appends 22 TYPE_FILTER items: 11 skins with ids 0 to 10, then
     * 11 sketch filters with ids 3001 to 3011. The two id ranges never overlap.
     */
    @NotNull
    public final ItemAdapter createItemAdapter(@NotNull Context context,
                                               int itemLayoutRes,
                                               int primeWidth,
                                               int primeHeight,
                                               @NotNull ArrayList<EffectItem> listItem) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listItem, "listItem");
        ItemAdapter adapter = new ItemAdapter(context, itemLayoutRes, primeWidth, primeHeight, listItem);
        adapter.clear();
        int n = SKIN_ICONS.length;

        // [    fill the # of icon with items     ]
        int i;
        EffectItem item;
        for (i = 0; i < n; ++i) {
            item = new EffectItem();
            item.setType(TYPE_FILTER);
            item.setId(i);
            item.setIconRes(SKIN_ICONS[i]);
            item.setName(SKIN_NAMES[i]);
            adapter.addItem(item);
        }

        // n is reused for the second table, so each loop is bounded by its own icon array.
        n = FILTER_ICONS.length;

        for (i = 0; i < n; ++i) {
            item = new EffectItem();
            item.setType(TYPE_FILTER);
            item.setId(i + 3001);
            item.setIconRes(FILTER_ICONS[i]);
            item.setName(SKETCH_NAMES[i]);
            adapter.addItem(item);
        }

        return adapter;
    }

    /**
     * Does nothing when the box has no adapter. Otherwise it clears the adapter and adds 20
     * template items with ids 0 to 19, names "Original" then "1" to "19", and keys "e1" to "e20".
     */
    public final void addTemplateItems(@NotNull WarpTemplateFragment.TemplateBox templateBox) {
        Intrinsics.checkNotNullParameter(templateBox, "template_box");
        ItemAdapter adapter = templateBox.getAdapter();
        if (adapter != null) {
            adapter.clear();
            int i = 0;

            for(int count = ICONS_90.length; i < count; ) {
                EffectItem item = new EffectItem();
                item.setId(i);
                item.setName(i == 0 ? "Original" : String.valueOf(i));
                // The pre-increment advances i for the next loop step in the middle of the body.
                // The key is therefore one above the id, and the icon lookup uses i - 1: id 0 gets
                // key "e1" and ICONS_90[0].
                item.setKey("e" + (++i));
                item.setType(TYPE_TEMPLATE);
                item.setIconRes(ICONS_90[i - 1]);
                adapter.addItem(item);
            }

        }
    }

    /**
     * Replaces the adapter's contents with saved entries from FaceDatabase. Column 1 of each row
     * supplies the key, and column 0 plus SAVED_ID_OFFSET supplies the id, so a row with 5 in
     * column 0 becomes id 3005, named "Saved 3005". Every saved entry uses the e1 template icon,
     * whatever its key.
     */
    public final void addSavedItems(@NotNull Context applicationContext,
                                    @NotNull WarpTemplateFragment.TemplateBox templateBox) {
        Intrinsics.checkNotNullParameter(applicationContext, "applicationContext");
        Intrinsics.checkNotNullParameter(templateBox, "template_box");
        ItemAdapter adapter = templateBox.getAdapter();
        if (adapter != null) {
            adapter.clear();
            FaceDatabase faceDatabase = new FaceDatabase(applicationContext);
            faceDatabase.open();
            Cursor historyCursor = faceDatabase.queryLocalHistoryByType(TYPE_SAVED);
            int count = historyCursor.getCount();
            if (count > 0) {
                historyCursor.moveToFirst();

                while(!historyCursor.isAfterLast()) {
                    String key = historyCursor.getString(1);
                    // Rows with a null or empty key are skipped, but the cursor still advances
                    // past them, so the loop always ends.
                    if (key != null && key.length() > 0) {
                        EffectItem item = new EffectItem();
                        item.setId(historyCursor.getInt(0) + EffectItem.SAVED_ID_OFFSET);
                        item.setName("Saved " + item.getId());
                        item.setType(TYPE_TEMPLATE);
                        item.setIconRes(R.drawable.icon90_e1);
                        item.setKey(key);
                        adapter.addItem(item);
                    }

                    historyCursor.moveToNext();
                }
            }

            historyCursor.close();
            // The database is closed after reading and reopened only when trimming is needed.
            faceDatabase.close();
            int nItemCount = adapter.getItemCount();
            // Keeps at most 30 entries. With 34 items, the keys at positions 30 to 33 are deleted
            // from the database first, and then 4 items are removed from the end. At exactly 30,
            // both loops run zero times. Keys are read before removal, because removing first
            // would lose them.
            if (nItemCount >= 30) {
                faceDatabase = new FaceDatabase(applicationContext);
                faceDatabase.open(); // drop saved entries beyond the first 30
                count = adapter.getItemCount();

                for(int i = 30; i < count; ++i ) {
                    EffectItem item = adapter.getItem(i);
                    if (item != null) {
                        String key = item.getKey();
                        if (key != null) {
                            faceDatabase.deleteLocalHistory(key, TYPE_SAVED);
                        }
                    }
                }

                faceDatabase.close();
                count = adapter.getItemCount() - 30;

                for(int i = 0; i < count; ++i) {
                    adapter.removeLastItem();
                }
            }

        }
    }

    /**
     * Appends without clearing: one type-2 entry per filter icon, with ids from 3001 and an empty
     * string. The same one-element array is passed in all four trailing slots.
     */
    public final void addFilterItems(@NotNull FilterAdapter adapter) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        int[] size = new int[1];
        int i = 0;
        int n = FILTER_ICONS.length;

        for(; i < n; ++i) {
            adapter.addItem(2, i + 3001, FILTER_ICONS[i], "", SKETCH_NAMES[i], size, size, size, size);
        }

    }

    /**
     * Switches on String.hashCode, then confirms with equals so a different string with the same
     * hash cannot match. "e1" to "e20" map to their icon90 drawables; a null key throws
     * NullPointerException at hashCode.
     */
    public final int getIconResource(String key) {
        int hash = key.hashCode();
        int iconRes;
        switch(hash) {
            // Each case label is the hashCode of the key tested inside it. For example, "e1"
            // hashes to 101 * 31 + 49 = 3180.
            case 98628:
                if (key.equals("e10")) {
                    iconRes = R.drawable.icon90_e10;
                    return iconRes;
                }
                break;
            case 98629:
                if (key.equals("e11")) {
                    iconRes = R.drawable.icon90_e11;
                    return iconRes;
                }
                break;
            case 98630:
                if (key.equals("e12")) {
                    iconRes = R.drawable.icon90_e12;
                    return iconRes;
                }
                break;
            case 98631:
                if (key.equals("e13")) {
                    iconRes = R.drawable.icon90_e13;
                    return iconRes;
                }
                break;
            case 98632:
                if (key.equals("e14")) {
                    iconRes = R.drawable.icon90_e14;
                    return iconRes;
                }
                break;
            case 98633:
                if (key.equals("e15")) {
                    iconRes = R.drawable.icon90_e15;
                    return iconRes;
                }
                break;
            case 98634:
                if (key.equals("e16")) {
                    iconRes = R.drawable.icon90_e16;
                    return iconRes;
                }
                break;
            case 98635:
                if (key.equals("e17")) {
                    iconRes = R.drawable.icon90_e17;
                    return iconRes;
                }
                break;
            case 98636:
                if (key.equals("e18")) {
                    iconRes = R.drawable.icon90_e18;
                    return iconRes;
                }
                break;
            case 98637:
                if (key.equals("e19")) {
                    iconRes = R.drawable.icon90_e19;
                    return iconRes;
                }
                break;
            case 98659:
                if (key.equals("e20")) {
                    iconRes = R.drawable.icon90_e20;
                    return iconRes;
                }
                break;
            case 3180:
                if (key.equals("e1")) {
                    iconRes = R.drawable.icon90_e1;
                    return iconRes;
                }
                break;
            case 3181:
                if (key.equals("e2")) {
                    iconRes = R.drawable.icon90_e2;
                    return iconRes;
                }
                break;
            case 3182:
                if (key.equals("e3")) {
                    iconRes = R.drawable.icon90_e3;
                    return iconRes;
                }
                break;
            case 3183:
                if (key.equals("e4")) {
                    iconRes = R.drawable.icon90_e4;
                    return iconRes;
                }
                break;
            case 3184:
                if (key.equals("e5")) {
                    iconRes = R.drawable.icon90_e5;
                    return iconRes;
                }
                break;
            case 3185:
                if (key.equals("e6")) {
                    iconRes = R.drawable.icon90_e6;
                    return iconRes;
                }
                break;
            case 3186:
                if (key.equals("e7")) {
                    iconRes = R.drawable.icon90_e7;
                    return iconRes;
                }
                break;
            case 3187:
                if (key.equals("e8")) {
                    iconRes = R.drawable.icon90_e8;
                    return iconRes;
                }
                break;
            case 3188:
                if (key.equals("e9")) {
                    iconRes = R.drawable.icon90_e9;
                    return iconRes;
                }
        }

        // -1 is returned for any key outside "e1" to "e20", including saved keys of another form.
        iconRes = -1;
        return iconRes;
    }


    // [    template icons    ]
    @NotNull
    public static final int[] ICONS_90;
    static {
        // INSTANCE is created first, then every table, all inside class initialisation, so the
        // arrays are filled before any caller can read them.
        EffectBoxUtil instance = new EffectBoxUtil();
        INSTANCE = instance;

        int[] icons = new int[]{
                R.drawable.icon90_e1,
                R.drawable.icon90_e2,

                R.drawable.icon90_e3,
                R.drawable.icon90_e4,
                R.drawable.icon90_e5,
                R.drawable.icon90_e6,
                R.drawable.icon90_e7,
                R.drawable.icon90_e8,
                R.drawable.icon90_e9,
                R.drawable.icon90_e10,

                 R.drawable.icon90_e11,
                R.drawable.icon90_e12,
                R.drawable.icon90_e13,
                R.drawable.icon90_e14,
                R.drawable.icon90_e15,
                R.drawable.icon90_e16,
                R.drawable.icon90_e17,
                R.drawable.icon90_e18,
                R.drawable.icon90_e19,
                R.drawable.icon90_e20
        };
        ICONS_90 = icons;
        // [    filter icons    ]
        icons = new int[]{R.drawable.icon100_filter1,
                R.drawable.icon100_filter2,
                R.drawable.icon100_filter3,
                R.drawable.icon100_filter4,
                R.drawable.icon100_filter5,
                R.drawable.icon100_filter6,
                R.drawable.icon100_filter7,
                R.drawable.icon100_filter8,
                R.drawable.icon100_filter9,
                R.drawable.icon100_filter10,
                R.drawable.icon100_filter11};
        FILTER_ICONS = icons;
        SKETCH_NAMES = new String[]{"Hard Pencil",
                "Soft Pencil",
                "Color Pencil",
                "Light Toon",
                "Toon-art",
                "CopperPlate",
                "WaterColor1",
                "WaterColor2",
                "Layer Pencil",
                "Two Tone",
                "Old print"
        };
        icons = new int[]{R.drawable.icon100_skin_simple,
                R.drawable.icon100_skin_peanut,
                R.drawable.icon100_skin_vintage,
                R.drawable.icon100_skin_lomo,
                R.drawable.icon100_skin_bright,
                R.drawable.icon100_skin_simple,
                R.drawable.icon100_skin_light,
                R.drawable.icon100_skin_glow,
                R.drawable.icon100_skin_pinky,
                R.drawable.icon100_skin_cool,
                R.drawable.icon100_skin_warm};
        SKIN_ICONS = icons;
        SKIN_NAMES = new String[]{"Original", "Peanut", "Vintage", "Lomo", "Bright", "Simple", "Light", "Glow", "Pinky", "Cool", "Warm"};
    }

    /**
     * Ordered list of integer key/value entries plus a mode that picks the current entry. A new
     * table has mode 1 and the entries (1, 1), (2, -1) and (3, 1).
     */
    public static final class OptionTable {
        public int mode;
        @NotNull
        public List<OptionEntry> entries;

        /**
         * Appends without checking for an existing key. With duplicates, getValueFor and
         * setValueFor only ever reach the first match.
         */
        public final void addEntry(int key, int value) {
            OptionEntry entry = new OptionEntry();
            entry.setKey(key);
            entry.setValue(value);
            this.entries.add(entry);
        }

        public final int getCurrentValue() {
            return this.getValueFor(this.mode);
        }

        /**
         * Linear scan returning the first matching value. It returns 0 when the key is absent,
         * which isActive cannot tell apart from a stored 0.
         */
        public final int getValueFor(int key) {
            int i = 0;

            for(int n = this.entries.size(); i < n; ++i) {
                if (this.entries.get(i).getKey() == key) {
                    return this.entries.get(i).getValue();
                }
            }

            return 0;
        }

        public final int getMode() {
            return this.mode;
        }

        @NotNull
        public final List<OptionEntry> getEntries() {
            return this.entries;
        }

        /**
         * Modes other than 1 and 3 always count as active. Modes 1 and 3 are active only while
         * their value is non-zero. With the defaults, mode 1 holds 1 and is active; after
         * setValueFor(1, 0) it is inactive.
         */
        public final boolean isActive() {
            return (!(this.mode == 1) && !(this.mode == 3)) || this.getCurrentValue() != 0;
        }

        /**
         * Restores the three default entries but leaves mode unchanged.
         */
        public final void reset() {
            this.entries.clear();
            this.addEntry(1, 1);
            this.addEntry(2, -1);
            this.addEntry(3, 1);
        }

        /**
         * Only updates an existing key. An absent key is silently ignored, not added.
         */
        public final void setValueFor(int key, int value) {
            int i = 0;

            for (int n = this.entries.size(); i < n; ++i) {
                if (this.entries.get(i).getKey() == key) {
                    this.entries.get(i).setValue(value);
                    return;
                }
            }

        }

        public final void setMode(int mode) {
            this.mode = mode;
        }

        public final void setEntries(@NotNull List<OptionEntry> list) {
            Intrinsics.checkNotNullParameter(list, "<set-?>");
            this.entries = list;
        }

        public OptionTable() {
            this.entries = new ArrayList<>();
            this.mode = 1;
            this.reset();
        }

        /**
         * OptionEntry is a non-static inner class, so it can only be created through an
         * OptionTable instance, as addEntry does.
         */
        public final class OptionEntry {
            public int key;
            public int value;

            public final int getKey() {
                return this.key;
            }

            public final int getValue() {
                return this.value;
            }

            public final void setKey(int key) {
                this.key = key;
            }

            public final void setValue(int value) {
                this.value = value;
            }

            public OptionEntry() {
            }
        }
    }
}
