/*
 * Wraps one shared Gson to convert between JSON text, typed objects and flat string maps. A second
 * Gson, which keeps numbers as written, rereads an object's JSON into a TreeMap so its top-level
 * keys come out in ascending order. convertObjectToMap builds on that sorted JSON.
 */
package com.pelvinex.mobileEnablement.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.TreeMap

object JsonUtil {
    /**
     * Pins the getter's JVM name so Java callers use getGson().
     */
    @get:JvmName("getGson")
    val gson = Gson()

    // Reads numbers with their own text (an Int stays 5, not 5.0), for the sorted JSON.
    private val numberKeepingGson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()

    /**
     * JSON to type class
     *
     * For example,
     *
     *  convertJsonToObject<List<UserData>>(jsonObj, object: TypeToken<List<UserData>>(){}.type)
     */
    fun <TargetType> convertJsonToObject(json: String, typeReference: Type): TargetType {
        // A Type, unlike a Class, carries generic arguments, so List<UserData> keeps its element
        // type instead of getting LinkedTreeMap elements.
        return gson.fromJson(json, typeReference)
    }

    /**
     * JSON to TargetType class
     *
     * For example,
     *
     *  convertJsonToObject<UserData>(jsonObj, UserData::class.java)
     */
    fun <TargetType> convertJsonToObject(json: String, toClass: Class<TargetType>): TargetType {
        return gson.fromJson(json, toClass)
    }

    fun convertObjectToJson(obj: Any): String {
        return gson.toJson(obj)
    }

    fun convertObjectToMap(obj: Any): Map<String, String> {
        val jsonObject = convertObjectToSortedJson(obj)
        val stringStringMap = object : TypeToken<Map<String, String>>() {}.type
        // Gson reads number and boolean tokens into String values, so {"a":5} becomes "a" -> "5".
        // A nested object or array value throws JsonSyntaxException.
        val map: Map<String, String> = gson.fromJson(jsonObject, stringStringMap)

        return map
    }

    fun convertObjectToSortedJson(obj: Any): String {
        val inputJson = gson.toJson(obj)
        // Only the top-level keys are sorted; nested objects become Gson's default maps, which
        // keep the order they were written in. An object that serializes to something other than a
        // JSON object makes this read throw.
        val jsonAsTreeMap = numberKeepingGson.fromJson(inputJson, TreeMap::class.java)

        // For example, {"b":1,"a":2} is written back as {"a":2,"b":1}.
        return gson.toJson(jsonAsTreeMap)
    }
}
