package com.velvovik.internal.content

/** A format's cache of loaded ad content; this part of the SDK only keeps its slots. */
class AdContentCache
