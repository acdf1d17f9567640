package us.calvofen.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * Reads the server's ISO-8601 timestamps (as written by LBDateTimeSerializer with
 * LBUtil.UTC_FORMAT, or with any offset) into a DateTime in the device's time zone. An empty
 * string gives null.
 */
public class LBDateTimeDeserializer extends JsonDeserializer<DateTime> {
    @Override
    public DateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String text = jp.getText();
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return new DateTime(text.trim());
    }
}
