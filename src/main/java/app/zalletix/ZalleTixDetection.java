package app.zalletix;

import s9.t_2;

import tf.k_2;

public class ZalleTixDetection {
    @j.o0_2
    public static ZalleTixDetector create() {
        return k_2.c().a(ag.a_2.class).a();
    }

    @j.o0_2
    public static ZalleTixDetector create(@j.o0_2 ZalleTixDetectorOptions zalleTixOptions) {
        t_2.s(zalleTixOptions, "You must provide a valid ZalleTixDetectorOptions.");
        return k_2.c().a(ag.a_2.class).b(zalleTixOptions);
    }
}
