package com.velvario.app

/** A server/HTTP error surfaced to the UI with its status code. */
class ApiError(msg: String, val status: Int) : Exception(msg)
