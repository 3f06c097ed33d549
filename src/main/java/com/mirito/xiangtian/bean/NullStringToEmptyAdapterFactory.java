/*
 * On a GsonBuilder, create is asked once per type. It answers only for String and returns null for
 * anything else, so Gson moves on to its next factory.
 */
package com.mirito.xiangtian.bean;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Makes Gson read a JSON null as "" for String fields; other types keep Gson's own adapters.
 */
public class NullStringToEmptyAdapterFactory implements TypeAdapterFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		if (type.getRawType() != String.class)
			return null;
		return (TypeAdapter<T>) new TypeAdapter<String>() {

			@Override
			public String read(JsonReader reader) throws IOException {
				// The null token must be consumed with nextNull, or the reader would stay stuck on
				// it.
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					return "";
				}
				// nextString also accepts JSON numbers and returns their text, e.g. 12 reads as
				// "12".
				return reader.nextString();
			}

			@Override
			public void write(JsonWriter writer, String value) throws IOException {
				// Writing keeps a Java null as JSON null; only reading maps null to "".
				writer.value(value);
			}
		};
	}
}
