package telriren

/** Receives each problem met while reading a document; reading goes on where it can. */
typealias ErrorHandler = (Throwable) -> Unit

/**
 * This is the default for callers that ignore reading problems. Each one is dropped.
 */
val noOpErrorHandler: ErrorHandler = {}
