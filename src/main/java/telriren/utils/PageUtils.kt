/*
 * Builds an Option from a Page's id and name, with removeOption set to false.
 */
package telriren.utils

import telriren.Page
import telriren.fields.Option

internal inline fun Page.toOption(): Option {
    return Option(
        id = this@toOption.id,
        name = this@toOption.name,
        removeOption = false
    )
}
