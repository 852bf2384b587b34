/*
 * Mutable holder for one mix session's settings: an image path, a base path, a selected index, a
 * source type and a plain index. The public fields and the getters and setters reach the same
 * state, so a change made either way is seen by both.
 */
package com.velvitia.face.follow.ui.aimixhome;

import org.jetbrains.annotations.NotNull;

public final class AiMixParams {
    @NotNull
    public String filePath = "";
    @NotNull
    public String basePath = "";
    /**
     * Starts at -1 and stays there until setSelectedIndex is called.
     */
    public int selectedIndex = -1;
    @NotNull
    public SourceType sourceType = SourceType.SAMPLE;
    public int index;

    @NotNull
    public final String getFilePath() {
        return this.filePath;
    }

    @NotNull
    public final String getBasePath() {
        return this.basePath;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    @NotNull
    public final SourceType getSourceType() {
        return this.sourceType;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setFilePath(@NotNull String filePath) {
        this.filePath = filePath;
    }

    public final void setBasePath(@NotNull String basePath) {
        this.basePath = basePath;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setSourceType(@NotNull SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * The two kinds of image source; new instances start as SAMPLE.
     */
    public enum SourceType {
        SAMPLE, FILEPATH
    }
}
