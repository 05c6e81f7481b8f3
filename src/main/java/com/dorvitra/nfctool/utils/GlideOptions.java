package com.dorvitra.nfctool.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options GlideRequests stores; it adds nothing to RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
