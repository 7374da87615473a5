// Stand-in for the maker's translation engine's language table (not served here): each language tag
// the platform knows, to its language code.
package com.cylerex.tengine.lang

import java.util.Locale

fun languageTagToLangMap(): Map<String, String> =
    Locale.getAvailableLocales().associate { it.toLanguageTag() to it.language }
