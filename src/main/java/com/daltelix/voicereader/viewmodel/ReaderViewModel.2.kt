package com.daltelix.voicereader.viewmodel

import org.json.JSONArray

private fun JSONArray.toStringList(): List<String> {
    return buildList {
        for (i in 0 until length()) {
            // optString yields an empty string for null or missing entries, so blank and absent
            // values are dropped alike; output keeps source order but may be shorter.
            optString(i)
                .takeIf(String::isNotBlank)
                ?.let(::add)
        }
    }
}

private fun JSONArray.toEngineList(): List<Pair<String, String>> {
    return buildList {
        for (i in 0 until length()) {
            // Non-object entries are skipped; an engine needs both a non-blank packageName and
            // label to be kept.
            val obj = optJSONObject(i) ?: continue
            val packageName = obj.optString("packageName")
            val label = obj.optString("label")
            if (packageName.isNotBlank() && label.isNotBlank()) {
                add(packageName to label)
            }
        }
    }
}
