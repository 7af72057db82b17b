/*
 * Holds an id with a url that may be null.
 */
package com.valriza.db

data class SelectLinks(
    val id: String,
    val url: String?
)
