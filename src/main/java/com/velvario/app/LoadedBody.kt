package com.velvario.app

import androidx.compose.foundation.lazy.LazyListScope

/** The common Loaded{} pattern: optional offline banner, then the body. */
fun loadedBody(loader: Loader, body: LazyListScope.(JsonValue) -> Unit, d: JsonValue): LazyListScope.() -> Unit = {
    if (loader.offline) item { OfflineBanner() }
    body(d)
}
