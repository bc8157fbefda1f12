/*
 * Keeps one stored record whose metadata column is a JSON array of objects mapping tool keys to
 * string values. init builds the record from a selected row, toList and updateData exchange that
 * column as a named parameter, and the key methods read or rewrite entries in the JSON text. Each
 * call reparses metadata, so an update is seen by the next read.
 */
package com.eltenix.analytics.internal.domain

import app.event.query.EventValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.SelectRecords
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SdkTools(override var idKey: Long = -1, var metadata: String = "[]") : DbModel() {

  /**
   * Only a metadata parameter with a changed value is applied; other names change nothing, and a
   * non-string value makes the cast throw.
   */
  override fun updateData(eventParams: List<EventParam>) {
    val params = toList()
    for (ep: EventParam in eventParams) {
      //если находим в массиве, то обновляем значение только в том случае, если оно изменилось.
      val find = params.find { it.name == ep.name && it.value != ep.value }
      find?.value = ep.value
    }

    containsName(params, "metadata")?.let {
      metadata = (it.value as EventValue.StringValue).value
    }
  }

  override fun toList(): MutableList<EventParam> = mutableListOf(EventParam("metadata", EventValue.StringValue(metadata)))

  override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

  /**
   * The first matching object in array order wins; no match or unparsable metadata yields an empty
   * string.
   */
  fun getMetadataByKey(dataKey: ToolsKeys): String = try {
    val jsonArray = JSONArray(metadata)
    (0 until jsonArray.length()).forEach { i ->
      val jsonObject: JSONObject = jsonArray.getJSONObject(i)
      for (key in jsonObject.keys()) {
        if (key == dataKey.value) return jsonObject.getString(key)
      }
    }
    ""
  } catch (e: JSONException) {
    Logger.error("Can't parse response data. Error:", e)
    ""
  }

  /**
   * Rewrites the key in every object holding it but never adds it; on a parse error metadata stays
   * as it was.
   */
  fun updateMetadataByKey(dataKey: ToolsKeys, newValue: String) {
    try {
      val jsonArray = JSONArray(metadata)
      (0 until jsonArray.length()).forEach { i ->
        val jsonObject: JSONObject = jsonArray.getJSONObject(i)
        for (key in jsonObject.keys()) {
          if (key == dataKey.value) jsonObject.put(key, newValue)
        }
      }
      metadata = jsonArray.toString()
    } catch (e: JSONException) {
      Logger.error("Can't parse response data. Error:", e)
    }
  }

  companion object {
    val columnsTypes: List<SelectParameter>
      get() = listOf(SelectParameter("_id", LongType), SelectParameter("metadata", TextType))

    fun init(records: SelectRecords): DbModel {
      val id = (records.findValue("_id") as EventValue.LongValue).value
      val meta = (records.findValue("metadata") as EventValue.StringValue).value
      return SdkTools(id, meta)
    }
  }

}
