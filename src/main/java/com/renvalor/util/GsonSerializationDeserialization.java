/*
 * Builds Gson instances that handle LocalDateTime, for which Gson has no built-in adapter.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

public class GsonSerializationDeserialization {

	/**
	 * A Gson that writes a LocalDateTime as its ISO text, e.g. "2024-05-01T10:00:03.411", and reads
	 * it back.
	 */
	public static Gson createGsonWithLocalDateTimeSupport() {
		return new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
			@Override
			public void write(JsonWriter out, LocalDateTime value) throws IOException {
				// A null value is written as JSON null, which read maps back to null.
				out.value(value != null ? value.toString() : null);
			}

			@Override
			public LocalDateTime read(JsonReader in) throws IOException {
				if (in.peek() == JsonToken.NULL) {
					// The null token must be consumed, or the reader would stay on it and the next
					// read would fail.
					in.nextNull();
					return null;
				}
				// Expects ISO text as produced by write; other text throws DateTimeParseException.
				return LocalDateTime.parse(in.nextString());
			}
		}).create();
	}
}
