/*
 * Part of the stand-in server (see Server): reads and writes JSON as plain maps, lists, strings,
 * numbers and booleans through jackson-core's streaming API (no org.json, no Android classes).
 */
package stubs.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private static final JsonFactory FACTORY = new JsonFactory();

	private Json() {
	}

	static Object read(InputStream in) throws IOException {
		JsonParser parser = FACTORY.createParser(in);
		try {
			parser.nextToken();
			return value(parser);
		} finally {
			parser.close();
		}
	}

	private static Object value(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.START_OBJECT) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				map.put(name, value(parser));
			}
			return map;
		} else if (token == JsonToken.START_ARRAY) {
			List<Object> list = new ArrayList<Object>();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				list.add(value(parser));
			}
			return list;
		} else if (token == JsonToken.VALUE_STRING) {
			return parser.getText();
		} else if (token == JsonToken.VALUE_NUMBER_INT) {
			return parser.getLongValue();
		} else if (token == JsonToken.VALUE_NUMBER_FLOAT) {
			return parser.getDoubleValue();
		} else if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
			return parser.getBooleanValue();
		} else if (token == JsonToken.VALUE_NULL) {
			return null;
		}
		throw new IOException("unexpected " + token);
	}

	static String write(Object value) {
		StringWriter out = new StringWriter();
		try {
			JsonGenerator generator = FACTORY.createGenerator(out);
			write(generator, value);
			generator.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(JsonGenerator generator, Object value) throws IOException {
		if (value instanceof Map) {
			generator.writeStartObject();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				generator.writeFieldName(entry.getKey());
				write(generator, entry.getValue());
			}
			generator.writeEndObject();
		} else if (value instanceof List) {
			generator.writeStartArray();
			for (Object item : (List<Object>) value) {
				write(generator, item);
			}
			generator.writeEndArray();
		} else if (value instanceof Double) {
			generator.writeNumber((Double) value);
		} else if (value instanceof Number) {
			generator.writeNumber(((Number) value).longValue());
		} else if (value instanceof Boolean) {
			generator.writeBoolean((Boolean) value);
		} else if (value == null) {
			generator.writeNull();
		} else {
			generator.writeString(value.toString());
		}
	}
}
