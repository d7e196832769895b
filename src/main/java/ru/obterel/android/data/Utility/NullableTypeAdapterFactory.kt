/*
 * Wraps Gson's reflective adapter for any class that carries Kotlin's metadata annotation, so that
 * each non-nullable Kotlin property is checked by reflection after a normal read, and a null one
 * makes the read fail with JsonParseException. Writing goes straight to the delegate. For other
 * classes the factory returns null and Gson uses the next adapter that fits.
 */
package ru.obterel.android.data.Utility

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

// Rejects null values in non-nullable properties of Kotlin classes after deserialization
class NullableTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // getDelegateAdapter skips this factory, so the wrapper below never gets itself back as
        // its own delegate and cannot recurse.
        val delegate = gson.getDelegateAdapter(this, type)
        type.rawType.declaredAnnotations.forEach { annotation ->
            if (annotation.annotationClass.qualifiedName == "kotlin.Metadata") {
                return object : TypeAdapter<T>() {
                    override fun write(out: JsonWriter, value: T?) = delegate.write(out, value)
                    override fun read(input: JsonReader): T? {
                        // A JSON null gives a null result, which is returned without any property
                        // checks; memberProperties also includes inherited properties.
                        return delegate.read(input)?.also { value ->
                            type.rawType.kotlin.memberProperties.forEach {
                                if (!it.returnType.isMarkedNullable && it.apply {
                                        isAccessible = true
                                    }.get(value) == null) {
                                    throw JsonParseException(
                                        "Value in ${
                                            type.rawType.kotlin.qualifiedName
                                        } class of non-nullable member [${
                                            it.name}] cannot be null"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // No Kotlin metadata was found, so this factory declines the type.
        return null
    }
}
