package app.zalletix;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import fb.m_2;

import java.util.List;

import wc.h_2;

public interface ZalleTixDetector extends bg.a_2<List<ZalleTix>> {
    /**
     * Because of ON_DESTROY, a detector registered as a lifecycle observer closes when its owner
     * is destroyed.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    @j.o0_2
    m_2<List<ZalleTix>> detectInImage(@j.o0_2 h_2 inputImage);

    @j.o0_2
    m_2<List<ZalleTix>> detectInFrame(@j.o0_2 vf.a_2 frame);
}
