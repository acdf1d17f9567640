/*
 * Static access layer for the LBMessage table, with no instances and one piece of shared state,
 * the application stored by init. Every data method borrows the ORMLite helper from
 * OpenHelperManager using that application and hands it back in a finally block, so the helper's
 * use count stays balanced even on early returns or errors. SQLExceptions are logged and
 * swallowed, so callers see failure only as a null list, a zero count or a write that had no
 * effect. init must therefore run before any other call.
 */
package us.calvofen.database;

import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import us.calvofen.LBApplication;
import us.calvofen.model.LBMessage;
import us.calvofen.util.LBLog;

public class LBDatabaseManager {
	
	private static final String TAG = "LBDatabaseManager";

	/**
	 * Set once by init and passed to getHelper by every method below.
	 */
	private static LBApplication mApp;
	
	public static void init(LBApplication app) {
		// A repeated init keeps the first application and only logs an error.
		if (mApp != null) {
			Log.e(TAG, "LBDatabaseManager#init called more than once. Won't do anything more.");
		} else {
			mApp = app;
		}
	}
	
	public static void create(LBMessage message) {
		// Each getHelper here is matched by the releaseHelper in finally, which also runs after
		// the early returns in the other methods.
		LBDatabaseHelper helper = OpenHelperManager.getHelper(mApp, LBDatabaseHelper.class);
		
		try {
			Dao<LBMessage, Integer> lbMessageDao = helper.getLBMessageDao();
			
			if (lbMessageDao != null) {
				lbMessageDao.create(message);
			}
		} catch (SQLException ex) {
			LBLog.e(TAG, "create", ex);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Fetches one page ordered by id descending, skipping startRow rows and taking limit, then
	 * reverses it. With ids 1 to 10, startRow 0 and limit 3, the query yields 10, 9, 8 and the
	 * method returns 8, 9, 10, so pages run from the newest back but each is in ascending order.
	 * Returns null when the DAO is missing or the query throws.
	 */
	public static List<LBMessage> getLBMessageList(int startRow, int limit) {
		LBDatabaseHelper helper = OpenHelperManager.getHelper(mApp, LBDatabaseHelper.class);
		List<LBMessage> lbMessages = null;

		try {
			Dao<LBMessage, Integer> lbMessageDao = helper.getLBMessageDao();

			if (lbMessageDao == null) {
				return null;
			} 
			QueryBuilder<LBMessage, Integer> qb = lbMessageDao.queryBuilder();
			// Sorting descending before offset and limit is what makes startRow count back from
			// the newest row.
			qb.orderBy("id", false).offset(startRow).limit(limit);
			lbMessages = qb.query();
			// need to flip order before returning
			Collections.reverse(lbMessages);

			for (LBMessage lbMessage : lbMessages) {
				LBLog.v(TAG, "query id=" + lbMessage.getId() + 
						" content=" + lbMessage.getContent() + 
						" createAt=" + lbMessage.getCreatedAt());
			}
		} catch (SQLException ex) {
			LBLog.e(TAG, "getLBMessageList", ex);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return lbMessages;
	}
	
	/**
	 * Matches rows by the oid column, not the primary key, and writes only isUnsent, so every row
	 * sharing that oid gets the new value and other fields of the passed object are ignored.
	 */
	public static void updateMessageUnsentByOid(LBMessage lbMessage) {
		LBDatabaseHelper helper = OpenHelperManager.getHelper(mApp, LBDatabaseHelper.class);
		
		try {
			Dao<LBMessage, Integer> lbMessageDao = helper.getLBMessageDao();
			
			if (lbMessageDao != null) {
				UpdateBuilder<LBMessage, Integer> locationUpdate = lbMessageDao.updateBuilder();
				locationUpdate.updateColumnValue("isUnsent", lbMessage.isUnsent());
				locationUpdate.where().eq("oid", lbMessage.getOid());
				locationUpdate.update();
			}
		} catch (SQLException ex) {
			LBLog.e(TAG, "update", ex);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * countOf returns a long that is narrowed to int. A missing DAO or an error also yields 0, the
	 * same as an empty table.
	 */
	public static int getLBMessageCount() {
		LBDatabaseHelper helper = OpenHelperManager.getHelper(mApp, LBDatabaseHelper.class);
		int rows = 0;
		
		try {
			Dao<LBMessage, Integer> lbMessageDao = helper.getLBMessageDao();
			
			if (lbMessageDao == null) {
				return 0;
			}
			rows = (int)lbMessageDao.countOf();
		} catch (SQLException ex) {
			LBLog.e(TAG, "getLBMessageCount", ex);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		
		return rows;
	}
	
	public static void clearAllTable() {
		LBDatabaseHelper helper = OpenHelperManager.getHelper(mApp, LBDatabaseHelper.class);
		try {
			// Deletes every row through the connection source rather than the DAO; the table
			// itself remains.
			TableUtils.clearTable(helper.getConnectionSource(), LBMessage.class);
		} catch (SQLException ex) { 
			LBLog.e(TAG, "clearAllTable", ex);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * ORMLite's delete(T) removes the row whose id equals the object's id field.
	 */
	public static void delete(LBMessage lbMessage) {
		LBDatabaseHelper helper = OpenHelperManager.getHelper(mApp, LBDatabaseHelper.class);
		
		try {
			Dao<LBMessage, Integer> lbMessageDao = helper.getLBMessageDao();
			
			if (lbMessageDao != null) {
				lbMessageDao.delete(lbMessage);
			}
		} catch (SQLException ex) {
			LBLog.e(TAG, "delete", ex);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
