package com.vallalor.auth.info

/**
 * Tableau Server version info
 */
data class Version(
    val apiVersion: String,
    val serverApiVersion: String,
    val documentVersion: String,
    val productVersion: String,
    val externalVersion: String,
    val build: String,
    val publishingMethod: String,
    val mobileApiVersion: String
)
