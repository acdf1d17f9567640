package us.calvofen.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.joda.time.DateTime;

/**
 * Stores a DateTime column as its ISO-8601 text (DateTime.toString()) and reads it back with
 * new DateTime(String). ORMLite finds the instance through getSingleton.
 */
public class DateTimePersister extends StringType {

	private static final DateTimePersister singleTon = new DateTimePersister();

	private DateTimePersister() {
		super(SqlType.STRING, new Class<?>[] { DateTime.class });
	}

	public static DateTimePersister getSingleton() {
		return singleTon;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		DateTime dateTime = (DateTime) javaObject;
		return dateTime == null ? null : dateTime.toString();
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		return sqlArg == null ? null : new DateTime((String) sqlArg);
	}
}
