/*
 * Glide looks this class up by name when it starts, and hands its setup hooks to one AppGlideModul
 * made in the constructor. Options and component registration pass through unchanged, and no
 * manifest or library modules are excluded. The request manager factory decides which class Glide
 * hands out for every context, and here it is always GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.dorvitra.nfctool.utils.AppGlideModul;
import com.dorvitra.nfctool.utils.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * Written in place of the class Glide's annotation processor makes for AppGlideModul. Glide finds
 * it by this name, hands its calls on to AppGlideModul and makes GlideRequests, which GlideApp
 * returns.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final AppGlideModul appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new AppGlideModul();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                 @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means Glide excludes no module classes.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // Every RequestManager Glide builds comes from GlideRequests' constructor, which is what lets
    // GlideApp cast Glide.with's result without a check.
    return GlideRequests::new;
  }
}
