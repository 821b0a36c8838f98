/*
 * Stand-in for `wisdom.ResolutionResourceBuilder`, the builder of formula functions that
 * `rememberDocumentEditor(functions = ...)` hands on; the wisdom library is not served. This
 * library has no formula engine, so the builder has no members: a `functions` block receives one
 * and nothing it could register is used.
 */
package wisdom

/** The builder a document's `functions` block receives. */
class ResolutionResourceBuilder
