package com.velvario.app

/** Run several loaders one after another. */
suspend fun loadAll(vararg loaders: Loader) {
    // Loaders run in order, each finishing before the next; a throw skips the rest.
    for (l in loaders) { l.load() }
}
