package app.zalletix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executor;

import jg.f4_2;
import jg.g5_2;

import s9.r_2;

import app.zalletix.g_2;

/**
 * Equality and hash use both use case and executor, but toString shows only the use case.
 */
public class ZalleTixDetectorOptions {
    public static final int USE_CASE_DEFAULT = 0;
    public static final int USE_CASE_FACE_MESH = 1;
    @UseCase
    public final int useCase;

    @j.q0_2
    public final Executor executor;

    public static class Builder {
        @UseCase
        public int useCase = 1;

        @j.q0_2
        public Executor executor;

        @j.o0_2
        public ZalleTixDetectorOptions build() {
            return new ZalleTixDetectorOptions(useCase, executor, null);
        }

        @j.o0_2
        public Builder setUseCase(@UseCase int useCase) {
            this.useCase = useCase;
            return this;
        }

        @j.o0_2
        public Builder setExecutor(@j.o0_2 Executor executor) {
            this.executor = executor;
            return this;
        }
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface UseCase {
    }

    /**
     * The third argument is not stored. The builder passes null.
     */
    public ZalleTixDetectorOptions(int useCase, Executor executor, g_2 accessMarker) {
        this.useCase = useCase;
        this.executor = executor;
    }

    @UseCase
    public final int getUseCase() {
        return this.useCase;
    }

    @j.q0_2
    public final Executor getExecutor() {
        return this.executor;
    }

    @Override
    public boolean equals(@j.q0_2 Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ZalleTixDetectorOptions)) {
            return false;
        }
        ZalleTixDetectorOptions zalleTixOptions = (ZalleTixDetectorOptions) object;
        return r_2.b(this.useCase, zalleTixOptions.useCase) && r_2.b(this.executor, zalleTixOptions.executor);
    }

    @Override
    public int hashCode() {
        return r_2.c(Integer.valueOf(this.useCase), this.executor);
    }

    @Override
    public String toString() {
        f4_2 stringHelper = g5_2.a("ZalleTixDetectorOptions");
        stringHelper.a("useCase", this.useCase);
        return stringHelper.toString();
    }
}
