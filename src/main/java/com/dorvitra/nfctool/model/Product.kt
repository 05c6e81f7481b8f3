/*
 * Four nullable text fields, each null until set, so a field missing from an answer reads as null.
 */
package com.dorvitra.nfctool.model

/**
 * The backend's answer to a scan, read by Gson. image and video hold array-like text such as
 * ["/media/a.png","/media/b.png"].
 */
class Product {
    var image: String? = null
    var video: String? = null
    var openedText: String? = null
    var openedDate: String? = null
}
