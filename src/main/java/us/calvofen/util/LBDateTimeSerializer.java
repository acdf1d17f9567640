/*
 * Serializes a Joda DateTime to JSON as a string, first shifting it to UTC and then printing it
 * with the pattern in LBUtil.UTC_FORMAT.
 */
package us.calvofen.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LBDateTimeSerializer extends JsonSerializer<DateTime> {
    @Override
    public void serialize(DateTime dateTime, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        DateTimeFormatter fmt = DateTimeFormat.forPattern(LBUtil.UTC_FORMAT);
        // withZone keeps the instant and changes only the zone, so 10:00 at +02:00 is printed as
        // 08:00.
        jgen.writeString(fmt.print(dateTime.withZone(DateTimeZone.UTC)));
    }
}
