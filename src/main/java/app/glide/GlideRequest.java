package app.glide;

import a7.r_2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import j.g0_2;
import j.j_2;
import j.o0_2;
import j.q0_2;
import j.v0_2;
import j.v_2;
import j.x_2;

import j7.h_2;

import java.io.File;
import java.net.URL;
import java.util.List;

import q6.f_2;
import q6.m_2;

/**
 * Subclass of Glide's RequestBuilder whose overrides change nothing but the return type, so a
 * chain of option calls stays typed as GlideRequest. Each cast holds only while the inherited
 * method returns an object of this runtime class; a plain RequestBuilder would make that call
 * throw ClassCastException.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Builds a request for transcodeClass from the state of an existing builder; A1 uses it to
     * turn this request into one with a File result.
     */
    public GlideRequest(@o0_2 Class<TranscodeType> transcodeClass,
                 @o0_2 RequestBuilder<?> requestBuilder) {
        super(transcodeClass, requestBuilder);
    }

    /**
     * Starts a request from scratch for the given Glide instance, manager and context;
     * GlideRequests.v calls this for every result type.
     */
    public GlideRequest(@o0_2 com.bumptech.glide.Glide glide,
                 @o0_2 RequestManager requestManager,
                 @o0_2 Class<TranscodeType> transcodeClass,
                 @o0_2 Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> z1(Object model) {
        return (GlideRequest<TranscodeType>) super.z1(model);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> C(@v_2 int i) {
        return (GlideRequest<TranscodeType>) super.C(i);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> E(@q0_2 Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.E(drawable);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> F() {
        return (GlideRequest<TranscodeType>) super.F();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> G(@o0_2 q6.b_2 format) {
        return (GlideRequest<TranscodeType>) super.G(format);
    }

    /**
     * The argument is declared with a lower bound of 0, so negative values fall outside the
     * declared range.
     */
    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> H(@g0_2(from = 0x0) long l) {
        return (GlideRequest<TranscodeType>) super.H(l);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<File> A1() {
        // The result type changes to File, so this cannot be a cast of super.A1; a new
        // GlideRequest is made from this one, and h1 is then applied through a before it is
        // returned.
        return new GlideRequest<>(File.class, this).a(h1);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> M1(@q0_2 h_2<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.M1(listener);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> i(@q0_2 Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.i(bitmap);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> h(@q0_2 Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.h(drawable);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> d(@q0_2 Uri uri) {
        return (GlideRequest<TranscodeType>) super.d(uri);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> g(@q0_2 File file) {
        return (GlideRequest<TranscodeType>) super.g(file);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> o(@q0_2 @v0_2 @v_2 Integer integer) {
        return (GlideRequest<TranscodeType>) super.o(integer);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> l(@q0_2 Object model) {
        return (GlideRequest<TranscodeType>) super.l(model);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> s(@q0_2 String s) {
        return (GlideRequest<TranscodeType>) super.s(s);
    }

    @Deprecated
    @Override
    @j_2
    public GlideRequest<TranscodeType> c(@q0_2 URL url) {
        return (GlideRequest<TranscodeType>) super.c(url);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> f(@q0_2 byte[] bytes) {
        return (GlideRequest<TranscodeType>) super.f(bytes);
    }

    @Override
    @o0_2
    public GlideRequest<TranscodeType> x0() {
        return (GlideRequest<TranscodeType>) super.x0();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> y0(boolean enabled) {
        return (GlideRequest<TranscodeType>) super.y0(enabled);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> z0() {
        return (GlideRequest<TranscodeType>) super.z0();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> A0() {
        return (GlideRequest<TranscodeType>) super.A0();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> B0() {
        return (GlideRequest<TranscodeType>) super.B0();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> C0() {
        return (GlideRequest<TranscodeType>) super.C0();
    }

    @Override
    @j_2
    @o0_2
    public <Y> GlideRequest<TranscodeType> G0(@o0_2 Class<Y> cls, @o0_2 m_2<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.G0(cls, transformation);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> H0(@o0_2 m_2<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.H0(transformation);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> I0(int i) {
        return (GlideRequest<TranscodeType>) super.I0(i);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> J0(int width, int height) {
        return (GlideRequest<TranscodeType>) super.J0(width, height);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> K0(@v_2 int i) {
        return (GlideRequest<TranscodeType>) super.K0(i);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> L0(@q0_2 Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.L0(drawable);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> M0(@o0_2 com.bumptech.glide.Priority priority) {
        return (GlideRequest<TranscodeType>) super.M0(priority);
    }

    @Override
    @j_2
    @o0_2
    public <Y> GlideRequest<TranscodeType> U0(@o0_2 q6.h_2<Y> option, @o0_2 Y y) {
        return (GlideRequest<TranscodeType>) super.U0(option, y);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> V0(@o0_2 f_2 key) {
        return (GlideRequest<TranscodeType>) super.V0(key);
    }

    /**
     * Declared range is 0.0 to 1.0 inclusive; for example 0.5 lies inside it and 1.5 does not.
     */
    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> W0(@x_2(from = 0.0d, to = 1.0d) float f) {
        return (GlideRequest<TranscodeType>) super.W0(f);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> X0(boolean enabled) {
        return (GlideRequest<TranscodeType>) super.X0(enabled);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> m1(@q0_2 h_2<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.m1(listener);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> Y0(@q0_2 Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.Y0(theme);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> a(@o0_2 j7.a_2<?> options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    @Deprecated
    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> d2(float f) {
        return (GlideRequest<TranscodeType>) super.d2(f);
    }

    @Override
    @o0_2
    public GlideRequest<TranscodeType> b() {
        return (GlideRequest<TranscodeType>) super.b();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> e2(@q0_2 RequestBuilder<TranscodeType> requestBuilder) {
        return (GlideRequest<TranscodeType>) super.e2(requestBuilder);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> j() {
        return (GlideRequest<TranscodeType>) super.j();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> f2(@q0_2 List<RequestBuilder<TranscodeType>> list) {
        return (GlideRequest<TranscodeType>) super.f2(list);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> k() {
        return (GlideRequest<TranscodeType>) super.k();
    }

    @SafeVarargs
    @Override
    @j_2
    @o0_2
    public final GlideRequest<TranscodeType> g2(@q0_2 RequestBuilder<TranscodeType>... requestBuilders) {
        return (GlideRequest<TranscodeType>) super.g2(requestBuilders);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> n() {
        return (GlideRequest<TranscodeType>) super.n();
    }

    /**
     * Declared lower bound is 0; negative values fall outside it.
     */
    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> b1(@g0_2(from = 0) int i) {
        return (GlideRequest<TranscodeType>) super.b1(i);
    }

    /**
     * clone keeps the runtime class, so the copy can be cast back to GlideRequest.
     */
    @Override
    @j_2
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    @j_2
    @o0_2
    public <Y> GlideRequest<TranscodeType> d1(@o0_2 Class<Y> cls, @o0_2 m_2<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.d1(cls, transformation);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> q(@o0_2 Class<?> cls) {
        return (GlideRequest<TranscodeType>) super.q(cls);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> f1(@o0_2 m_2<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.f1(transformation);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> r() {
        return (GlideRequest<TranscodeType>) super.r();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> h1(@o0_2 m_2<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.h1(transformations);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> t(@o0_2 s6.j_2 strategy) {
        return (GlideRequest<TranscodeType>) super.t(strategy);
    }

    @Deprecated
    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> i1(@o0_2 m_2<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.i1(transformations);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> u() {
        return (GlideRequest<TranscodeType>) super.u();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> h2(@o0_2 TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.h2(transitionOptions);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> v() {
        return (GlideRequest<TranscodeType>) super.v();
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> j1(boolean enabled) {
        return (GlideRequest<TranscodeType>) super.j1(enabled);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> w(@o0_2 r_2 strategy) {
        return (GlideRequest<TranscodeType>) super.w(strategy);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> k1(boolean enabled) {
        return (GlideRequest<TranscodeType>) super.k1(enabled);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> x(@o0_2 Bitmap.CompressFormat compressFormat) {
        return (GlideRequest<TranscodeType>) super.x(compressFormat);
    }

    /**
     * Declared range is 0 to 100 inclusive, so 100 is the highest value allowed and 101 falls
     * outside it.
     */
    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> z(@g0_2(from = 0, to = 100) int i) {
        return (GlideRequest<TranscodeType>) super.z(i);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> A(@v_2 int i) {
        return (GlideRequest<TranscodeType>) super.A(i);
    }

    @Override
    @j_2
    @o0_2
    public GlideRequest<TranscodeType> B(@q0_2 Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.B(drawable);
    }

    @Override
    @o0_2
    public GlideRequest<TranscodeType> w1(@q0_2 RequestBuilder<TranscodeType> requestBuilder) {
        return (GlideRequest<TranscodeType>) super.w1(requestBuilder);
    }
}
