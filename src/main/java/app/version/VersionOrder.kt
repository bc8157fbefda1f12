/*
 * Compares dotted version strings part by part, padding the shorter one with "0" parts, and
 * returns a signed Int, or null when a differing part holds no digits. Each part is split into its
 * digits, compared as numbers, and its other characters, compared as a suffix character by
 * character.
 */
package app.version

import kotlin.math.abs

internal class VersionOrder {

    class VersionComparator {

        fun compare(version1: String, version2: String): Int? {
            if (version1 == version2)
                return 0

            val split1 = version1.split('.').toMutableList()
            val split2 = version2.split('.').toMutableList()

            val diff = split1.size - split2.size
            if (diff == 0)
                return compareParts(split1, split2)

            val defParts = mutableListOf<String>()
            for (i in 0 until abs(diff)) {
                defParts.add("0")
            }

            if (diff > 0) {
                split2.addAll(defParts)
            } else {
                split1.addAll(defParts)
            }

            return compareParts(split1, split2)
        }

        fun compareParts(parts1: List<String>, parts2: List<String>): Int? {
            parts1.zip(parts2).forEach { partPair ->
                val part1 = partPair.first
                val part2 = partPair.second

                if (part1 == part2)
                    return@forEach

                // A part with no digit makes the whole result null, but only when that part
                // differs from its counterpart.
                val versionPart1 = splitVersionPart(part1) ?: return null
                val versionPart2 = splitVersionPart(part2) ?: return null

                if (versionPart1.first != versionPart2.first)
                    // Digits compare as Int, so "10" sorts after "9"; a digit run outside Int
                    // range throws on toInt.
                    return versionPart1.first.toInt().compareTo(versionPart2.first.toInt())

                if (versionPart1.second == versionPart2.second)
                    return@forEach

                // A part without a suffix sorts before one with a suffix, e.g. "2" against "2b"
                // returns -1.
                if (versionPart1.second.isEmpty())
                    return-1

                if (versionPart2.second.isEmpty())
                    return 1

                var chars1 = versionPart1.second.lowercase()
                var chars2 = versionPart2.second.lowercase()

                val charsDiff = chars1.length - chars2.length

                // The shorter suffix is right-padded with '0', so "a" against "ab" compares "a0"
                // with "ab" and returns a negative value.
                if (charsDiff != 0) {
                    var ending = ""
                    for(i in 0 until abs(charsDiff)) {
                        ending += '0'
                    }

                    if (charsDiff > 0) {
                        chars2 += ending
                    } else {
                        chars1 += ending
                    }
                }

                chars1.zip(chars2).forEach { charPair ->
                    if (charPair.first != charPair.second)
                        return charPair.first.compareTo(charPair.second)
                }
            }

            return 0
        }

        fun splitVersionPart(part: String): Pair<String, String>? {
            var first = ""
            var second = ""
            // Digits and other characters are gathered separately regardless of position, so "1a2"
            // splits into "12" and "a".
            part.forEach { char ->
                if (char.isDigit()) {
                    first += char
                } else {
                    second += char
                }
            }

            if (first.isEmpty())
                return null

            return first to second
        }
    }

    companion object {
        val comparator = VersionComparator()
    }
}
