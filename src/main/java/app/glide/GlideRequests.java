/*
 * Subclasses Glide's RequestManager so that the requests it hands out are GlideRequest builders
 * and the default options it stores are GlideOptions. as is the factory that creates each
 * GlideRequest. The asX, download and load overrides only call the inherited versions and narrow
 * their results to GlideRequest. setRequestOptions converts plain RequestOptions before storing
 * them. The remaining overrides narrow their return type to GlideRequests so manager calls can be
 * chained.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.DrawableRes;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(@NonNull com.bumptech.glide.Glide glideContext,
                         @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode,
                         @NonNull Context context) {
        // All arguments go straight to RequestManager. lifecycle and treeNode tie this manager's
        // requests to the owning component's start, stop and destroy, and to those of child
        // managers.
        super(glideContext, lifecycle, treeNode, context);
    }

    // Options that are not already GlideOptions are wrapped in a GlideOptions instance.
    @Override
    public void setRequestOptions(@NonNull RequestOptions defaultOptions) {
        // An instance that is already GlideOptions is passed on as is; anything else goes through
        // apply on a fresh GlideOptions, so super.setRequestOptions always receives a GlideOptions.
        boolean isCustom = defaultOptions instanceof GlideOptions;
        if (isCustom) {
            super.setRequestOptions(defaultOptions);
        } else {
            // apply copies the settings of defaultOptions onto an empty GlideOptions. For example,
            // a RequestOptions with centerCrop and a placeholder arrives as a GlideOptions with
            // the same two settings.
            super.setRequestOptions(new GlideOptions().apply(defaultOptions));
        }
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        // The listener is added to every request this manager starts, alongside any listeners set
        // on an individual request. The cast relies on the inherited method returning this
        // manager.
        return (GlideRequests) super.addDefaultRequestListener(listener);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions defaultOptions) {
        // Merges defaultOptions into the current defaults, whereas setDefaultRequestOptions
        // replaces them. synchronized keeps the update under this manager's lock.
        return (GlideRequests) super.applyDefaultRequestOptions(defaultOptions);
    }

    /**
     * Every GlideRequest this manager creates directly comes from here; the casts in asBitmap, asDrawable, asFile, asGif
     * and the load methods hold only while the inherited versions build their requests through as.
     */
    @Override
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<File> asFile() {
        // File requests deliver the cached file of the loaded resource rather than a decoded
        // image.
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<com.bumptech.glide.load.resource.gif.GifDrawable> asGif() {
        return (GlideRequest<com.bumptech.glide.load.resource.gif.GifDrawable>) super.asGif();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<File> download(@Nullable Object model) {
        // Builds a File request for the model's source data. It matches downloadOnly followed by
        // load(model), so decoding and transformation are skipped.
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload here yields a Drawable request whatever the model is. To get a Bitmap
        // from the same model, use asBitmap().load(bitmap).
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable @RawRes @DrawableRes Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // As on GlideRequest, the overload is chosen by static type, so a String held in an Object
        // variable comes here rather than to load(String).
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    @Deprecated
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable URL url) {
        // Deprecated like the inherited method. Like its counterpart in GlideRequest, it has no
        // @NonNull on the result.
        return (GlideRequest<Drawable>) super.load(url);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
        return (GlideRequest<Drawable>) super.load(bytes);
    }

    /**
     * synchronized is repeated for the same reason as in applyDefaultRequestOptions, since the override would otherwise run
     * without this object's lock.
     */
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions toApply) {
        // toApply replaces the stored defaults outright, so settings applied earlier through
        // applyDefaultRequestOptions are dropped.
        return (GlideRequests) super.setDefaultRequestOptions(toApply);
    }
}
