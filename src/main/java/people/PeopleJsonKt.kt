/*
 * Converts a map of named people parameters to JSON array text and back, so the map can be kept as
 * one string. toJson puts each entry in its own one-key object and writes empty parameters as JSON
 * null. fromJson walks every object's keys and picks the subclass from the parsed value's runtime
 * type and, for strings, from the key. Whole numbers go through putNumberAsLong, so both Int and
 * Long become Long parameters.
 */
package people

import com.eltenix.analytics.external.people.DTDGender
import org.json.JSONArray
import org.json.JSONObject

// Serialised as an array of single-key objects, one per parameter.
fun Map<String, PeopleParameter>.toJson(): String {
    // Entries follow the map's iteration order, so {age=30, nick="a"} gives
    // [{"age":30},{"nick":"a"}].
    val jsonArr = JSONArray()
    for ((key, value) in this) {
        // An empty parameter is written as JSONObject.NULL, so its key survives and reads back as
        // empty.
        when (value) {
            is PeopleParameterString -> jsonArr.put(JSONObject().accumulate(key, value.value))
            is PeopleParameterLong -> jsonArr.put(JSONObject().accumulate(key, value.value))
            is PeopleParameterGender -> jsonArr.put(JSONObject().accumulate(key, value.value))
            is PeopleParameterBoolean -> jsonArr.put(JSONObject().accumulate(key, value.value))
            is PeopleParameterDouble -> jsonArr.put(JSONObject().accumulate(key, value.value))
            is PeopleParameterEmpty -> jsonArr.put(JSONObject().accumulate(key, JSONObject.NULL))
        }
    }
    return jsonArr.toString()
}

fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    // An empty string or an empty array returns a new empty map without parsing. Any other text
    // must be a JSON array, or the JSONArray constructor throws.
    return if (json == "" || json == "[]") mutableMapOf()
    else {
        val result = mutableMapOf<String, PeopleParameter>()
        val arr = JSONArray(json)
        val count = arr.length()
        for (i in 0 until count) {
            // Every element must be an object, or this cast throws.
            val jo = arr.get(i) as JSONObject
            val keys = jo.keys()
            while (keys.hasNext()) {
                // A key seen again in a later object overwrites the earlier entry.
                val key = keys.next()
                // A JSON null becomes an empty parameter.
                if (jo.isNull(key)) {
                    result[key] = PeopleParameterEmpty()
                } else {
                    // A value whose type matches none of these branches adds no entry for its key.
                    when (val value = jo.get(key)) {
                        is Double -> {
                            result[key] = PeopleParameterDouble(value)
                        }

                        is Long -> {
                            putNumberAsLong(key, value, result)
                        }

                        is Boolean -> {
                            when (key) {
                                "cheater" -> {
                                    result[key] = when (value) {
                                        true -> PeopleParameterBoolean(true)
                                        false -> PeopleParameterBoolean(false)
                                    }
                                }

                                else -> {
                                    result[key] = PeopleParameterBoolean(value)
                                }
                            }
                        }

                        is String -> {
                            when (key) {
                                "gender" -> {
                                    // A gender string that matches none of the three enum names
                                    // adds no entry, so the key is dropped.
                                    when (value) {
                                        DTDGender.Unknown.name -> {
                                            result[key] = PeopleParameterGender(DTDGender.Unknown)
                                        }

                                        DTDGender.Male.name -> {
                                            result[key] = PeopleParameterGender(DTDGender.Male)
                                        }

                                        DTDGender.Female.name -> {
                                            result[key] = PeopleParameterGender(DTDGender.Female)
                                        }
                                    }
                                }

                                else -> {
                                    result[key] = PeopleParameterString(value)
                                }
                            }
                        }

                        is Int -> {
                            // Small whole numbers arrive as Int and are widened here, so an age of
                            // 30 reads back as Long 30.
                            putNumberAsLong(key, value, result)
                        }
                    }
                }
            }
        }
        result
    }
}

/**
 * Stores value as a Long parameter under key. toLong drops any fraction, and a value that is not a
 * Number throws a plain Exception. Both callers pass an Int or a Long.
 */
fun putNumberAsLong(key: String, value: Any, param: MutableMap<String, PeopleParameter>) {
    when (key) {
        "age" -> {
            val longVal = (value as? Number)?.toLong() ?: throw Exception("not a number")
            param[key] = PeopleParameterLong(longVal)
        }

        else -> {
            val longVal = (value as? Number)?.toLong() ?: throw Exception("not a number")
            param[key] = PeopleParameterLong(longVal)
        }
    }
}
