package com.daltelix.voicereader.data

object ChineseTextProcessor {

    /**
     * A sentence ends after 。！？；… or . ! ? ; together with the closing quotes and brackets that
     * follow the mark, and at every line break. Sentences are trimmed and blank ones dropped.
     */
    private val sentence = Regex("[^\\n。！？；….!?;]*(?:[。！？；….!?;]+[”’」』）\"')]*)?")

    /**
     * Empty matches between sentences trim to "" and are dropped. Text of only whitespace gives an
     * empty list.
     */
    fun splitSentences(text: String): List<String> {
        return sentence.findAll(text).map { it.value.trim() }.filter { it.isNotEmpty() }.toList()
    }
}
