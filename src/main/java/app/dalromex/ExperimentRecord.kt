/*
 * Stores an experiment as a database model whose parameter and condition lists travel as JSON
 * text. toList turns the fields into named event parameters, serialising parameters and conditions
 * to JSON arrays. updateData merges incoming parameters into that list, then reads every field
 * back, reparsing both JSON arrays. parseConditions rebuilds the condition list and drops
 * incomplete entries, and the _id column is reached through idKey, which reads and writes localId.
 */
package app.dalromex

import analytics.model.ExperimentParameter
import app.event.query.EventValue.BooleanValue
import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringValue
import app.event.query.BoolType
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import parser.ExperimentParameterParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Dates default to 0 except updateDate, which starts at -1 like the ids.
 */
internal class ExperimentRecord(
     var localId: Long = -1,
     var projectId:Long = -1,

     var experimentId: Long = -1,

     var creationDate: Long = 0,
     var updateDate: Long = -1,
     var completionDate: Long = 0,

     var isTesting :Boolean = false,

     var parameters: List<ExperimentParameter> = listOf(),
     var conditions: List<ExperimentCondition> = listOf()
) : DbModel() {

     companion object ExperimentHelper {
          /**
           * Rebuilt on each access; positions 1 to 8 follow the order in which toList emits its
           * entries, and position 0 is the id.
           */
          val columnTypes: List<SelectParameter>
               get() = listOf(
              SelectParameter("_id", LongType.instance), //0

              SelectParameter("projectId", LongType.instance), //1

              SelectParameter("experimentId", LongType.instance), //2

              SelectParameter("creationDate", LongType.instance), //3
              SelectParameter("updateDate", LongType.instance), //4
              SelectParameter("completionDate", LongType.instance), //5

              SelectParameter("isTesting", BoolType.instance), //6

              SelectParameter("parameters", TextType.instance), //7
              SelectParameter("conditions", TextType.instance), //8
          )

          /**
           * The array itself is parsed outside the try, so malformed text throws to the caller. A
           * failure inside the loop, such as an element that is not an object, is logged, and the
           * conditions built so far are returned.
           */
          fun parseConditions(incoming: String): List<ExperimentCondition> {
               val incomingJson = JSONArray(incoming)

               val result = mutableListOf<ExperimentCondition>()

               try {
                    for (i in 0 until incomingJson.length()) {
                         var code: String? = null
                         val searchPath: MutableList<String> = mutableListOf()
                         var conditionsType: ConditionType? = null
                         var comparison: ConditionComparison? = null

                         val obj: JSONObject = incomingJson.get(i) as JSONObject
                         if (!obj.isNull("code")) {
                              code = obj.getString("code")
                         }
                         if (!obj.isNull("searchPath")) {
                              val jsonArray: JSONArray = obj.getJSONArray("searchPath")
                              for (n in 0 until jsonArray.length()) {
                                   val item = jsonArray.get(n)
                                   // Non-string path items are dropped, so [1, "a"] yields the
                                   // path ["a"].
                                   if (item is String) {
                                        searchPath.add(item)
                                   }
                              }
                         }
                         if (!obj.isNull("conditionsType")) {
                              val typeName = obj.getString("conditionsType")
                              // Matched against each ConditionType code ignoring case; an unknown
                              // name leaves the type null and the condition is skipped.
                              conditionsType = ConditionType.values().firstOrNull {
                                   it.code.equals(typeName, ignoreCase = true)
                              }
                         }
                         if (!obj.isNull("comparison")) {
                              val comp: JSONObject = obj.getJSONObject("comparison")
                              // Both key and value must be present and non-null, otherwise no
                              // comparison is made.
                              if (!comp.isNull("key") && !comp.isNull("value")) {
                                   comparison = ConditionComparison(
                                       comp.getString("key"),
                                       comp.getString("value")
                                   )
                              }
                         }
                         // Incomplete conditions are skipped
                         if (code != null && comparison != null && conditionsType != null && searchPath.isNotEmpty()) {
                              result.add(
                                  ExperimentCondition(
                                      code,
                                      searchPath,
                                      conditionsType,
                                      comparison
                                  )
                              )
                         }
                    }
               } catch (re: Exception) {
                    Logger.error(
                        "parseConditionsParam ",
                        re
                    )
               }
               // An empty input array yields an empty list.
               return result
          }
     }

     /**
      * Incoming entries replace same-named entries only when the value differs; unknown names are
      * ignored. Every field is then reassigned from the merged list, so unchanged fields are
      * written back with their current values.
      */
     override fun updateData(eventParams: List<EventParam>) {
          with(toList()) {
               eventParams.forEach { newParam ->
                    firstOrNull { p -> p.name == newParam.name && p.value != newParam.value }?.apply {
                         value = newParam.value
                    }
               }
               // Each cast is a precondition: id and date entries must be LongValue, isTesting a
               // BooleanValue and both JSON entries a StringValue.
               containsName(this, "projectId")?.let { projectId = (it.value as LongValue).value }
               containsName(this, "experimentId")?.let { experimentId = (it.value as LongValue).value }
               containsName(this, "creationDate")?.let { creationDate = (it.value as LongValue).value }
               containsName(this, "updateDate")?.let { updateDate = (it.value as LongValue).value }
               containsName(this, "completionDate")?.let { completionDate = (it.value as LongValue).value }

               containsName(this, "isTesting")?.let { isTesting = (it.value as BooleanValue).value }

               // Both lists are reparsed from their JSON text on every call, because toList always
               // contains these two entries.
               containsName(this, "parameters")?.let {parameters = ExperimentParameterParser().parse(JSONArray((it.value as StringValue).value))}
               containsName(this, "conditions")?.let { conditions = ExperimentHelper.parseConditions((it.value as StringValue).value)}
          }
     }

     override fun toList(): List<EventParam> {
          var parameters: String
          // Each parameter becomes an object holding its key and a values object; a JSONException
          // stops the loop, is logged, and leaves the entries already added.
          JSONArray().also { result ->
               try {
                    for (parameter in this.parameters) {
                         val obj = JSONObject()
                         obj.accumulate("key", parameter.key)

                         val valuesObj = JSONObject()

                         for((key, valuesStr) in parameter.values){
                              // accumulate gathers a repeated key into a JSON array instead of
                              // overwriting it.
                              valuesObj.accumulate(key, valuesStr)
                         }

                         obj.accumulate("values", valuesObj)
                         result.put(obj)
                    }
               } catch (je: JSONException) {
                    Logger.error(
                        "When trying to get json string from \n\t[${"getParameters"}] method\nan Error has occurred:",
                        je
                    )
               }
          }.also { parameters = it.toString() }

          var conditions: String
          JSONArray().also { result ->
               try {
                    for (parameter in this.conditions) {
                         // Each condition supplies its own JSON through toJson, so updateData can
                         // read it back through parseConditions.
                         result.put(parameter.toJson())
                    }
               } catch (je: JSONException) {
                    Logger.error(
                        "When trying to get json string from \n\t[${"getConditions"}] method\nan Error has occurred:",
                        je
                    )
               }
          }.also { conditions = it.toString() }

          // The _id column is left out; only the eight data fields are emitted, in column order.
          return listOf(
              EventParam("projectId", LongValue(projectId)),

              EventParam("experimentId", LongValue(experimentId)),

              EventParam("creationDate", LongValue(creationDate)),
              EventParam("updateDate", LongValue(updateDate)),
              EventParam("completionDate", LongValue(completionDate)),

              EventParam("isTesting", BooleanValue(isTesting)),

              EventParam("parameters", StringValue(parameters)),
              EventParam("conditions", StringValue(conditions))
          )
     }

     /**
      * idKey has no storage of its own: reads and writes go to localId.
      */
     override var idKey: Long
          get() = localId
          set(key) {
               localId = key
          }

     /**
      * Returns the companion's list, so each call gets a freshly built copy.
      */
     override fun getModelColumnsTypes(): List<SelectParameter> {
          return ExperimentHelper.columnTypes
     }
}
