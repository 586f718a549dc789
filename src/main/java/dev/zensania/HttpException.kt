package dev.zensania

import java.io.IOException

/** HTTP error carrying its status code. */
class HttpException(val code: Int, msg: String) : IOException(msg)
