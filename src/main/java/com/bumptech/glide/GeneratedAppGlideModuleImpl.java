/*
 * Sends each Glide configuration hook to one FaceWarpGlideModule instance, which is created
 * together with this class. It also supplies the factory that makes each request manager a
 * GlideRequests. No module classes are excluded, and the constructor ignores its Context.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.velvitia.face.follow.FaceWarpGlideModule;

import java.util.Collections;
import java.util.Set;

import app.glide.GlideRequests;

/** The class Glide looks up by name at start: applies the app's module and makes GlideRequests. */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final FaceWarpGlideModule appGlideModule = new FaceWarpGlideModule();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The app module's answer decides whether Glide also reads modules declared in the
        // manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide builds its request managers through this factory, so each one it hands out is a
        // GlideRequests.
        return GlideRequests::new;
    }
}
