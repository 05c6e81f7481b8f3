package com.dorvitra.nfctool.utils;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Empty AppGlideModule subclass, so Glide keeps its default configuration.
 */
public class AppGlideModul extends AppGlideModule {
}
