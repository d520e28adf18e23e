/*
 * Models each row of the template layout list. The rows are loading, failure, empty and warning
 * states, section headers, template rows for the visible and hidden sections, a reset row, and a
 * note that carries a count.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.TemplateLayoutItem

sealed interface TemplateLayoutListItem {
    /**
     * Each kind has its own key. Rows that carry a count or flag keep a fixed key, so the key
     * stays the same when only that value changes.
     */
    val key: String

    data object Loading : TemplateLayoutListItem {
        override val key: String = "loading"
    }

    data class Failure(val value: String) : TemplateLayoutListItem {
        override val key: String = "failure"
    }

    data class VisibleEmpty(val hasAvailableTemplates: Boolean) : TemplateLayoutListItem {
        override val key: String = "visible-empty"
    }

    data object AllHiddenWarning : TemplateLayoutListItem {
        override val key: String = "all-hidden-warning"
    }

    data object VisibleHeader : TemplateLayoutListItem {
        override val key: String = "visible-header"
    }

    data class VisibleTemplate(val template: TemplateLayoutItem) : TemplateLayoutListItem {
        /**
         * The prefix keeps keys apart when one templateId is in both sections. For example, id "a"
         * gives "visible:a" here and "hidden:a" below.
         */
        override val key: String = "visible:${template.templateId}"
    }

    data object Reset : TemplateLayoutListItem {
        override val key: String = "reset"
    }

    data class HiddenHeader(val count: Int) : TemplateLayoutListItem {
        override val key: String = "hidden-header"
    }

    data object HiddenEmpty : TemplateLayoutListItem {
        override val key: String = "hidden-empty"
    }

    data class HiddenTemplate(val template: TemplateLayoutItem) : TemplateLayoutListItem {
        override val key: String = "hidden:${template.templateId}"
    }

    data class UnavailableNote(val count: Int) : TemplateLayoutListItem {
        override val key: String = "unavailable-note"
    }
}
