/*
 * Narrows the return type of every chainable call on Glide's k request builder to
 * GlideRequestBuilder, so a chain of calls keeps this type without casts at the call site. Each
 * override only forwards its arguments to the same method on k and casts what comes back, adding
 * no state or logic of its own. A cast holds only when k returns an object whose runtime class is
 * GlideRequestBuilder or a subclass; otherwise that override throws ClassCastException.
 * GlideRequestManager.a(Class) creates these builders through the package-private constructor.
 */
package com.vallalor.TableauPhoenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.h_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j_2;
import com.bumptech.glide.s.e_2;

/**
 * Request builder type used by this app's Glide requests.
 */
public class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only code in this package can create one; GlideRequestManager.a(Class)
     * passes its inherited Glide and Context fields and itself as the request manager.
     */
    GlideRequestBuilder(Glide glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> C() {
        return (GlideRequestBuilder<TranscodeType>) super.C();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> D() {
        return (GlideRequestBuilder<TranscodeType>) super.D();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> E() {
        return (GlideRequestBuilder<TranscodeType>) super.E();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c(boolean b) {
        return (GlideRequestBuilder<TranscodeType>) super.c(b);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b(boolean b) {
        return (GlideRequestBuilder<TranscodeType>) super.b(b);
    }

    /**
     * Takes the same listener type as a(e_2) further down, but forwards to a different method of
     * k, so the two overloads are not interchangeable.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> b(e_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    /**
     * The copy returned by k's clone() is cast back so a cloned builder can still be chained as a
     * GlideRequestBuilder; the class declares Cloneable itself.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(float f) {
        return (GlideRequestBuilder<TranscodeType>) super.a(f);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(boolean b) {
        return (GlideRequestBuilder<TranscodeType>) super.a(b);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(j_2 strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(h_2 priority) {
        return (GlideRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.a(drawable);
    }

    /**
     * Width and height are forwarded in this order; swapping them at a call site still compiles
     * but hands k the numbers in the other roles.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> a(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(g_2 key) {
        return (GlideRequestBuilder<TranscodeType>) super.a(key);
    }

    /**
     * The type parameter Y ties the value to the option's own type argument, so a value of the
     * wrong type is a compile error before anything reaches k.
     */
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.h_2<Y> option, Y y) {
        return (GlideRequestBuilder<TranscodeType>) super.a(option, y);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Class<?> cls) {
        return (GlideRequestBuilder<TranscodeType>) super.a(cls);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.q.d.l downsample) {
        return (GlideRequestBuilder<TranscodeType>) super.a(downsample);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(m<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.s.a_2<?> options) {
        return (GlideRequestBuilder<TranscodeType>) super.a(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(e_2<TranscodeType> requestListener) {
        // Returns super's result, which is a new copy when auto-clone is on.
        return (GlideRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Object obj) {
        // Returns super's result, like the listener override above.
        return (GlideRequestBuilder<TranscodeType>) super.a(obj);
    }
}
