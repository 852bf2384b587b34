/*
 * Holds the mutable settings for one paste operation: a sample name and path, a selected id, an
 * index, and whether the source is a bundled sample or a file path. The fields are public and also
 * reachable through plain getters and setters. The constructor gives each @NotNull field a
 * non-null value, so those annotations hold from the moment of construction.
 */
package com.velvitia.face.follow.ui.aipaste;

import org.jetbrains.annotations.NotNull;

public final class AiPasteConfig {

    @NotNull
    public String sampleName;
    @NotNull
    public String samplePath;
    public int selectedId;
    @NotNull
    public SourceType sourceType;
    public int index;

    @NotNull
    public final String getSampleName() {
        return this.sampleName;
    }

    @NotNull
    public final String getSamplePath() {
        return this.samplePath;
    }

    public final int getSelectedId() {
        return this.selectedId;
    }

    @NotNull
    public final AiPasteConfig.SourceType getSourceType() {
        return this.sourceType;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setSampleName(@NotNull String sampleName) {
        this.sampleName = sampleName;
    }

    public final void setSamplePath(@NotNull String samplePath) {
        this.samplePath = samplePath;
    }

    public final void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public final void setSourceType(@NotNull AiPasteConfig.SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public AiPasteConfig() {
        SourceType defaultType = SourceType.SAMPLE;
        this.sourceType = defaultType;
        this.samplePath = "";
        this.sampleName = "";
        // selectedId starts at -1 rather than the int default, while index keeps Java's default of
        // 0.
        this.selectedId = -1;
    }

    public static enum SourceType {
        SAMPLE,
        FILEPATH;

        /**
         * Builds a new array in declaration order on every call, so a caller can change the array
         * without affecting any other caller.
         */
        public static AiPasteConfig.SourceType[] allValues() {
            return new AiPasteConfig.SourceType[]{SAMPLE, FILEPATH};
        }
    }
}
