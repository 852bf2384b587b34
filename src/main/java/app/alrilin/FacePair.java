/*
 * Holds two nullable face shapes through plain getters and setters. FaceWarper reads the first
 * face's angle from it and writes landmarks into the second.
 */
package app.alrilin;

import org.jetbrains.annotations.Nullable;

public class FacePair {
    public @Nullable FaceShape first, second;
    public @Nullable FaceShape getFirst() {
        return first;
    }
    public @Nullable FaceShape getSecond() {
        return second;
    }
    public void setFirst(@Nullable FaceShape f) {
        first = f;
    }
    public void setSecond(@Nullable FaceShape s) {
        second = s;
    }
}
