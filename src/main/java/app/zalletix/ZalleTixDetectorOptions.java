/*
 * Immutable settings for creating a detector: a use case int and an optional executor. Builder
 * collects both, and build copies them into a new instance. equals and hashCode cover both fields,
 * while toString reports only the use case.
 */
package app.zalletix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;
import com.google.common.base.MoreObjects;

public class ZalleTixDetectorOptions {
    public static final int USE_CASE_DEFAULT = 0;
    public static final int USE_CASE_FACE_MESH = 1;
    @UseCase
    public final int useCase;

    @Nullable
    public final Executor executor;

    public static class Builder {
        @UseCase
        public int useCase = 1;

        @Nullable
        public Executor executor;

        @NonNull
        public ZalleTixDetectorOptions build() {
            return new ZalleTixDetectorOptions(useCase, executor);
        }

        @NonNull
        public Builder setUseCase(@UseCase int useCase) {
            this.useCase = useCase;
            return this;
        }

        @NonNull
        public Builder setExecutor(@NonNull Executor executor) {
            this.executor = executor;
            return this;
        }
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface UseCase {
    }

    /**
     * Accepts any int as the use case, and a null executor; neither value is checked.
     */
    public ZalleTixDetectorOptions(int useCase, Executor executor) {
        this.useCase = useCase;
        this.executor = executor;
    }

    @UseCase
    public final int getUseCase() {
        return this.useCase;
    }

    @Nullable
    public final Executor getExecutor() {
        return this.executor;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ZalleTixDetectorOptions)) {
            return false;
        }
        ZalleTixDetectorOptions zalleTixOptions = (ZalleTixDetectorOptions) object;
        // Two options are equal when their use cases match and their executors are both null or
        // equal by the executor's own equals.
        return Objects.equal(this.useCase, zalleTixOptions.useCase) && Objects.equal(this.executor, zalleTixOptions.executor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(Integer.valueOf(this.useCase), this.executor);
    }

    @Override
    public String toString() {
        // The executor is left out, so options that differ only in executor print the same.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper("ZalleTixDetectorOptions");
        stringHelper.add("useCase", this.useCase);
        return stringHelper.toString();
    }
}
