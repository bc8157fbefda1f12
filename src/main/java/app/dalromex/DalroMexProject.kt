/*
 * Maps a project row to and from a list of named event parameters for a database model. toList
 * serialises the current fields, and updateData merges incoming parameters into that list and then
 * reads the fields back from it. columnTypes describes the stored columns, with _id carried by
 * idKey rather than by toList.
 */
package app.dalromex

import analytics.model.UserProperties
import app.event.query.NullableTextType
import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringOrNullValue
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import org.json.JSONObject

internal data class DalroMexProject(
     override var idKey: Long = -1,
     var projectId: Long = -1,
     var version: Long = 0,
     var userProperties: UserProperties? = null
): DbModel() {

     companion object DalroMexProjectTable{
          /**
           * A getter, so every access builds a fresh list; the trailing numbers give each column's
           * position.
           */
          val columnTypes: List<SelectParameter>
               get() = listOf(
              SelectParameter("_id", LongType.instance), //0

              SelectParameter("projectId", LongType.instance), //1
              SelectParameter("version", LongType.instance), //2
              SelectParameter("userProperties", NullableTextType.instance), //3
          )
     }

     /**
      * Each incoming parameter overwrites only a same-named entry whose value differs; names
      * absent from toList are ignored.
      */
     override fun updateData(eventParams: List<EventParam>) {
          with(toList()) {
               eventParams.forEach { newParam ->
                    firstOrNull { p -> p.name == newParam.name && p.value != newParam.value }?.apply {
                         value = newParam.value
                    }
               }
               // Each cast is a precondition: projectId and version must arrive as LongValue, or
               // the cast throws.
               containsName(this, "projectId")?.let { projectId = (it.value as LongValue).value }
               containsName(this, "version")?.let { version = (it.value as LongValue).value }
               containsName(this, "userProperties")?.let {
                    val userPropertiesJson = (it.value as StringOrNullValue).value
                    // A null JSON string keeps the current userProperties rather than clearing it.
                    userPropertiesJson?.let { userProperties = UserProperties(userPropertiesJson) }
               }
          }
     }

     override fun toList(): List<EventParam> {
          // Only country is serialised, so a project with country DE gives {"country":"DE"}, one
          // without country gives {}, and null userProperties gives a null string.
          var userPropertiesStr = userProperties?.let {
               JSONObject().also { obj ->
                    it.country?.let { country ->
                         obj.accumulate("country", country)
                    }
               }.toString()
          }
          return listOf(
              EventParam("projectId", LongValue(projectId)),
              EventParam("version", LongValue(version)),
              EventParam("userProperties", StringOrNullValue(userPropertiesStr)),
          )
     }

     override fun getModelColumnsTypes(): List<SelectParameter> {
          return DalroMexProject.columnTypes
     }

     override fun toString(): String {
          return "DalroMexProject(idKey=$idKey, projectId=$projectId, version=$version, userProperties=$userProperties)"
     }

     /**
      * Combines idKey, projectId, version and userProperties in the same order that equals
      * compares them.
      */
     override fun hashCode(): Int {
          var result = idKey.hashCode()
          result = 31 * result + projectId.hashCode()
          result = 31 * result + version.hashCode()
          result = 31 * result + (userProperties?.hashCode() ?: 0)
          return result
     }

     override fun equals(other: Any?): Boolean {
          if (this === other) return true
          if (other !is DalroMexProject) return false

          if (idKey != other.idKey) return false
          if (projectId != other.projectId) return false
          if (version != other.version) return false
          if (userProperties != other.userProperties) return false

          return true
     }

}
