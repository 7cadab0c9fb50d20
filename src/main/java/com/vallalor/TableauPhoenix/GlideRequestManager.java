/*
 * Makes request builders from Glide's l come back typed as GlideRequestBuilder, and makes sure
 * options passed through a(f_2) reach l as GlideRequestOptions. a(Class) builds the builder itself
 * from the inherited b and c fields; b(), a() and a(Object) cast whatever l returns, which works
 * only when that result is a GlideRequestBuilder.
 */
package com.vallalor.TableauPhoenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.l;
import com.bumptech.glide.p.h_2;
import com.bumptech.glide.p.m;
import com.bumptech.glide.s.f_2;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances and wraps
 * plain request options in {@link GlideRequestOptions}.
 */
public class GlideRequestManager extends l {

    public GlideRequestManager(Glide glide, h_2 lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideRequestBuilder<Drawable> b() {
        return (GlideRequestBuilder<Drawable>) super.b();
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(b, this, resourceClass, c);
    }

    @Override
    public GlideRequestBuilder<Bitmap> a() {
        return (GlideRequestBuilder<Bitmap>) super.a();
    }

    @Override
    public GlideRequestBuilder<Drawable> a(Object obj) {
        return (GlideRequestBuilder<Drawable>) super.a(obj);
    }

    @Override
    protected void a(f_2 requestOptions) {
        // Options already of this type pass straight through; any other f_2 is fed into a fresh
        // GlideRequestOptions through its a overload, so the value handed to super here is always
        // typed GlideRequestOptions.
        if (requestOptions instanceof GlideRequestOptions) {
            super.a( requestOptions);
        } else {
            super.a( new GlideRequestOptions().a(requestOptions));
        }
    }
}
