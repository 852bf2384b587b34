/*
 * Mutable record for one effect list entry: a type code, a numeric id, an icon resource, and an
 * optional name and key. EffectBoxUtil fills it for skins, filters, templates and saved entries.
 * The type defaults to template.
 */
package app.gallery3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class EffectItem {
    /**
     * Both offsets are 3000, so an id in the 3000s can belong to either a filter or a saved item.
     * Their type codes (filter vs template) and keys are what tell them apart.
     */
    public static final int FILTER_ID_OFFSET = 3000;
    public static final int TYPE_TEMPLATE     = 1;
    public static final int TYPE_FILTER       = 2;
    public static final int SAVED_ID_OFFSET = 3000;

    @NotNull
    public static final EffectItem.Companion Companion = new EffectItem.Companion((DefaultConstructorMarker)null);
    public int type = TYPE_TEMPLATE;
    public int id;
    public int iconRes;
    @Nullable
    public String name;
    @Nullable
    public String key;

    @Nullable
    public String getName() {
        return this.name;
    }

    @Nullable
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

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public void setKey(@Nullable String key) {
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

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
