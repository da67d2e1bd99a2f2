package com.velvario.app

import androidx.compose.foundation.lazy.LazyListScope

/** The common Loaded{} pattern: optional offline banner, then the body. */
fun loadedBody(loader: Loader, body: LazyListScope.(J) -> Unit, d: J): LazyListScope.() -> Unit = {
    if (loader.offline) item { OfflineBanner() }
    body(d)
}
