package com.eltenix.analytics.external.people

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import people.PeopleParameterBoolean
import people.PeopleParameterDouble
import people.PeopleParameterGender
import people.PeopleParameterLong
import people.PeopleParameterString
import proxy.ClearUserCommand
import proxy.UnsetCommand

/**
 * Public class for save user profiles.
 */
object DTDUserCard {


    /**
     * Set user name.
     */
    fun setName(name: String) = Core.peopleProxy.update("setName", "name", PeopleParameterString(name))


    /**
     * Get user name, default value is an empty string.
     */
    fun getName(handler: ((String) -> Unit)) =
        Core.peopleProxy.request("getName", "name") { parameter ->
            parameter?.let {
                // The handler runs exactly once. It returns Unit, so let returns a non-null result
                // and the elvis branch only runs when no parameter came back. The cast throws
                // ClassCastException if the stored parameter is not a PeopleParameterString.
                handler((parameter as PeopleParameterString).value)
            } ?: handler("")
        }


    /**
     * Set user email.
     */
    fun setEmail(email: String) = Core.peopleProxy.update("setEmail", "email", PeopleParameterString(email))


    /**
     * Get user email, default value is an empty string.
     */
    fun getEmail(handler: ((String) -> Unit)) =
        Core.peopleProxy.request("getEmail", "email") { parameter ->
            parameter?.let {
                // Same pattern as getName: a missing email gives an empty string, and a non-string
                // parameter makes the cast throw.
                handler((parameter as PeopleParameterString).value)
            } ?: handler("")
        }


    /**
     * Set user phone.
     */
    fun setPhone(phone: String) = Core.peopleProxy.update("setPhone", "phone", PeopleParameterString(phone))


    /**
     * Get user phone, default value is an empty string.
     */
    fun getPhone(handler: ((String) -> Unit)) =
        Core.peopleProxy.request("getPhone", "phone") { parameter ->
            parameter?.let {
                // Same pattern as getName: a missing phone gives an empty string, and a non-string
                // parameter makes the cast throw.
                handler((parameter as PeopleParameterString).value)
            } ?: handler("")
        }


    /**
     * Set user photo.
     */
    fun setPhoto(photo: String) = Core.peopleProxy.update("setPhoto", "photo", PeopleParameterString(photo))


    /**
     * Get user photo, default value is an empty string.
     */
    fun getPhoto(handler: ((String) -> Unit)) =
        Core.peopleProxy.request("getPhoto", "photo") { parameter ->
            parameter?.let {
                // Same pattern as getName: a missing photo gives an empty string, and a non-string
                // parameter makes the cast throw.
                handler((parameter as PeopleParameterString).value)
            } ?: handler("")
        }


    /**
     * Set user gender.
     */
    fun setGender(gender: DTDGender) = Core.peopleProxy.update("setGender", "gender", PeopleParameterGender(gender))


    /**
     * Get user gender, default value is Unknown.
     */
    fun getGender(handler: ((DTDGender) -> Unit)) =
        Core.peopleProxy.request("getGender", "gender") { parameter ->
            parameter?.let {
                // The enum itself is passed back here, while getValue passes its Long. A missing
                // parameter gives Unknown, so an unset gender looks the same as one set to
                // Unknown.
                handler(((parameter as PeopleParameterGender).value))
            } ?: handler(DTDGender.Unknown)
        }


    /**
     * Set user age.
     */
    fun setAge(age: Long) = Core.peopleProxy.update("setAge", "age",  PeopleParameterLong(age))


    /**
     * Get user age ( 0 by default ).
     */
    fun getAge(handler: ((Long) -> Unit)) =
        Core.peopleProxy.request("getAge", "age") { parameter ->
            parameter?.let {
                // A missing age reports 0, so callers cannot tell an unset age from one set to 0.
                // The cast throws if the parameter is not a PeopleParameterLong.
                handler((parameter as PeopleParameterLong).value)
            } ?: handler(0)
        }


    /**
     * Set cheater mark for user.
     */
    fun setCheater(cheater: Boolean) = Core.peopleProxy.update("setCheater", "cheater", PeopleParameterBoolean(cheater))


    /**
     * Set tester mark for user.
     */
    fun setTester(tester: Boolean) = Core.peopleProxy.update("setTester", "tester", PeopleParameterBoolean(tester))


    /**
     * Set user param with key and value string type.
     */
    operator fun set(key: String, value: String) = Core.peopleProxy.set(key, PeopleParameterString(value))


    /**
     * Set user param with key and value boolean type.
     */
    operator fun set(key: String, value: Boolean) = Core.peopleProxy.set(key, PeopleParameterBoolean(value))


    /**
     * Set user param with key and value long type.
     */
    operator fun set(key: String, value: Long) = Core.peopleProxy.set(key, PeopleParameterLong(value))


    /**
     * Set user param with key and value double type.
     */
    operator fun set(key: String, value: Double) = Core.peopleProxy.set(key, PeopleParameterDouble(value))

    /**
     * Get user param with key .
     */
    fun getValue(key: String, handler: ((Any?) -> Unit)) =
        Core.peopleProxy.request("getValue", key) { parameter ->
            when (parameter) {
                is PeopleParameterString -> handler(parameter.value)
                is PeopleParameterLong -> handler(parameter.value)
                is PeopleParameterDouble -> handler(parameter.value)
                is PeopleParameterBoolean -> handler(parameter.value)
                is PeopleParameterGender -> handler(parameter.value.value)
                else -> handler(null)
            }
        }

    /**
     * Unset user param with key.
     */
    fun unset(property: String) =
        QueueManager.runIncoming(UnsetCommand(Core.peopleProxy, listOf(property)))


    /**
     * Unset user params with keys from list of Strings.
     */
    fun unset(property: List<String>) =
        QueueManager.runIncoming(UnsetCommand(Core.peopleProxy, property))


    /**
     * Increment user param with long type.
     */
    fun increment(key: String, value: Long) = Core.peopleProxy.increment(key, PeopleParameterLong(value))


    /**
     * Increment user param with double type.
     */
    fun increment(key: String, value: Double) = Core.peopleProxy.increment(key, PeopleParameterDouble(value))


    /**
     * Clear all user data.
     */
    fun clearUser() = QueueManager.runIncoming(ClearUserCommand(Core.peopleProxy))


}
