/*
 * Two nullable URL fields, both null until set.
 */
package com.dorvitra.nfctool.model

/**
 * One page of the product pager: an image URL or a video URL.
 */
class ProductImage {
    var image: String? = null
    var video: String? = null
}
