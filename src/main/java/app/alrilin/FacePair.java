package app.alrilin;

import il.m_2;

public class FacePair {
    /**
     * first supplies the angle in FaceWarper, and second receives the warped points.
     */
    public @m_2 FaceShape first, second;
    public @m_2 FaceShape getFirst() {
        return first;
    }
    public @m_2 FaceShape getSecond() {
        return second;
    }
    public void setFirst(@m_2 FaceShape f) {
        first = f;
    }
    public void setSecond(@m_2 FaceShape s) {
        second = s;
    }
}
