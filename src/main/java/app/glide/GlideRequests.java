package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.RequestManager;

import g7.l_2;
import g7.t_2;

import j.j_2;
import j.o0_2;
import j.q0_2;
import j.v0_2;
import j.v_2;

import j7.h_2;
import j7.i_2;

import java.io.File;
import java.net.URL;

/**
 * RequestManager subclass whose factory methods hand out GlideRequest instances instead of plain
 * RequestBuilder ones.
 */
public class GlideRequests extends RequestManager {
    public GlideRequests(@o0_2 com.bumptech.glide.Glide glideContext,
                         @o0_2 l_2 lifecycle,
                         @o0_2 t_2 treeNode,
                         @o0_2 Context context) {
        super(glideContext, lifecycle, treeNode, context);
    }

    // Options that are not already GlideOptions are wrapped in a GlideOptions instance.
    @Override
    public void Z(@o0_2 i_2 defaultOptions) {
        // An instance that is already GlideOptions is passed on as is; anything else goes through
        // a on a fresh GlideOptions, so super.Z always receives a GlideOptions.
        boolean isCustom = defaultOptions instanceof GlideOptions;
        if (isCustom) {
            super.Z(defaultOptions);
        } else {
            super.Z(new GlideOptions().a(defaultOptions));
        }
    }

    @o0_2
    @Override
    public GlideRequests t(h_2<Object> listener) {
        return (GlideRequests) super.t(listener);
    }

    /**
     * synchronized is not inherited by overrides, so it is repeated here to keep the call under
     * this object's lock.
     */
    @o0_2
    @Override
    public synchronized GlideRequests u(@o0_2 i_2 defaultOptions) {
        return (GlideRequests) super.u(defaultOptions);
    }

    /**
     * Every GlideRequest this manager creates directly comes from here; the casts in w, x, y, z
     * and the load methods hold only while the inherited versions build their requests through v.
     */
    @Override
    @j_2
    @o0_2
    public <ResourceType> GlideRequest<ResourceType> v(@o0_2 Class<ResourceType> resourceClass) {
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Bitmap> w() {
        return (GlideRequest<Bitmap>) super.w();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> x() {
        return (GlideRequest<Drawable>) super.x();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<File> y() {
        return (GlideRequest<File>) super.y();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<e7.c_2> z() {
        return (GlideRequest<e7.c_2>) super.z();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<File> C(@q0_2 Object model) {
        return (GlideRequest<File>) super.C(model);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<File> D() {
        return (GlideRequest<File>) super.D();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> i(@q0_2 Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.i(bitmap);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> h(@q0_2 Drawable drawable) {
        return (GlideRequest<Drawable>) super.h(drawable);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> d(@q0_2 Uri uri) {
        return (GlideRequest<Drawable>) super.d(uri);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> g(@q0_2 File file) {
        return (GlideRequest<Drawable>) super.g(file);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> o(@q0_2 @v0_2 @v_2 Integer resourceId) {
        return (GlideRequest<Drawable>) super.o(resourceId);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> l(@q0_2 Object model) {
        return (GlideRequest<Drawable>) super.l(model);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> s(@q0_2 String string) {
        return (GlideRequest<Drawable>) super.s(string);
    }

    @Override
    @Deprecated
    @j_2
    public GlideRequest<Drawable> c(@q0_2 URL url) {
        return (GlideRequest<Drawable>) super.c(url);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<Drawable> f(@q0_2 byte[] bytes) {
        return (GlideRequest<Drawable>) super.f(bytes);
    }

    /**
     * synchronized is repeated for the same reason as in u, since the override would otherwise run
     * without this object's lock.
     */
    @o0_2
    @Override
    public synchronized GlideRequests X(@o0_2 i_2 toApply) {
        return (GlideRequests) super.X(toApply);
    }
}
