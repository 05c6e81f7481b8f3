/*
 * A static entry that casts Glide's request manager to GlideRequests, which holds because the
 * module's factory builds nothing else.
 */
package com.dorvitra.nfctool.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the typed Glide API: Glide.with, typed as the GlideRequests that
 * GeneratedAppGlideModuleImpl makes Glide hand out.
 */
public final class GlideApp {

  private GlideApp() {
  }

  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    return (GlideRequests) Glide.with(context);
  }
}
