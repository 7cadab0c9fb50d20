/*
 * Subclass of Glide's f_2 whose chainable methods return GlideRequestOptions, so option chains
 * keep this type; GlideRequestManager.a(f_2) converts other options into it. Every override except
 * B() forwards to f_2 and casts the result, which throws ClassCastException unless f_2 returns an
 * instance of this class. The class is final, so no further subclass takes part in these casts.
 */
package com.vallalor.TableauPhoenix;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.h_2;
import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j_2;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.s.f_2;

/**
 * Request options type used by this app's Glide requests.
 */
public final class GlideRequestOptions extends f_2 implements Cloneable {
    /**
     * Discards super's return value and returns this, so this call always yields the very object
     * it was called on, whatever f_2.B() returns.
     */
    @Override
    public GlideRequestOptions B() {
        super.B();
        return this;
    }

    @Override
    public GlideRequestOptions C() {
        return (GlideRequestOptions) super.C();
    }

    @Override
    public GlideRequestOptions D() {
        return (GlideRequestOptions) super.D();
    }

    @Override
    public GlideRequestOptions E() {
        return (GlideRequestOptions) super.E();
    }

    @Override
    public GlideRequestOptions b(boolean b) {
        return (GlideRequestOptions) super.b(b);
    }

    @Override
    public GlideRequestOptions c(boolean b) {
        return (GlideRequestOptions) super.c(b);
    }

    /**
     * The copy from f_2's clone() is cast back so a cloned option set can be chained in this type.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions a(float f) {
        return (GlideRequestOptions) super.a(f);
    }

    @Override
    public GlideRequestOptions a(boolean b) {
        return (GlideRequestOptions) super.a(b);
    }

    @Override
    public GlideRequestOptions a(j_2 strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    @Override
    public GlideRequestOptions a(h_2 priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    @Override
    public GlideRequestOptions a(Drawable drawable) {
        return (GlideRequestOptions) super.a(drawable);
    }

    @Override
    public GlideRequestOptions a(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    @Override
    public GlideRequestOptions a(g_2 key) {
        return (GlideRequestOptions) super.a(key);
    }

    /**
     * Y must match the option's type argument, so a mismatched value fails at compile time instead
     * of inside f_2.
     */
    @Override
    public <Y> GlideRequestOptions a(com.bumptech.glide.load.h_2<Y> option, Y y) {
        return (GlideRequestOptions) super.a(option, y);
    }

    @Override
    public GlideRequestOptions a(Class<?> cls) {
        return (GlideRequestOptions) super.a(cls);
    }

    /**
     * This l is the class imported from Glide's load.q.d package, not the request-manager l that
     * GlideRequestManager extends.
     */
    @Override
    public GlideRequestOptions a(l downsample) {
        return (GlideRequestOptions) super.a(downsample);
    }

    @Override
    public GlideRequestOptions a(m<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    @Override
    public GlideRequestOptions a(com.bumptech.glide.s.a_2<?> options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public GlideRequestOptions a() {
        return (GlideRequestOptions) super.a();
    }
}
