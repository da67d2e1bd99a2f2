package com.velvario.app

/** Run a single loader. */
suspend fun loadOne(l: Loader) { l.load() }
