package us.calvofen.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import us.calvofen.model.LBMessage;
import us.calvofen.util.LBLog;

/**
 * ORMLite helper for the local chat history: one table, "messages", holding LBMessage rows.
 * Obtain it through OpenHelperManager.getHelper and release it with releaseHelper.
 */
public class LBDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "LBDatabaseHelper";

	private static final String DATABASE_NAME = "calvofen.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<LBMessage, Integer> lbMessageDao = null;

	public LBDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, LBMessage.class);
		} catch (SQLException e) {
			LBLog.e(TAG, "onCreate", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The history is only a local copy, so an upgrade drops the table and creates it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, LBMessage.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			LBLog.e(TAG, "onUpgrade", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The DAO is created once and then reused.
	 */
	public Dao<LBMessage, Integer> getLBMessageDao() throws SQLException {
		if (lbMessageDao == null) {
			lbMessageDao = getDao(LBMessage.class);
		}
		return lbMessageDao;
	}
}
