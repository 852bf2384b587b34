package app.gallery3;

import il.l_2;
import il.m_2;

import wi.w_2;

/**
 * One entry in an effect list. type defaults to TYPE_TEMPLATE until set.
 */
public class EffectItem {
    /**
     * Filter ids are this offset plus the index plus 1, so filter index 0 is id 3001.
     */
    public static final int FILTER_ID_OFFSET = 3000;
    public static final int TYPE_TEMPLATE     = 1;
    public static final int TYPE_FILTER       = 2;
    /**
     * Saved ids are a history row id plus this offset.
     */
    public static final int SAVED_ID_OFFSET = 3000;

    @l_2
    public static final EffectItem.Companion Companion = new EffectItem.Companion((w_2)null);
    public int type = TYPE_TEMPLATE;
    public int id;
    public int iconRes;
    @m_2
    public String name;
    @m_2
    public String key;

    @m_2
    public String getName() {
        return this.name;
    }

    @m_2
    public String getKey() {
        return this.key;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public void setName(@m_2 String name) {
        this.name = name;
    }

    public void setKey(@m_2 String key) {
        this.key = key;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(w_2 marker) {
            this();
        }
    }
}
