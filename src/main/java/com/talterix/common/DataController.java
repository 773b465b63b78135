/*
 * Wraps Sugar ORM calls in a lazily created singleton that reads, saves and deletes genres,
 * friends with the workouts sent to them, workouts, workout history, music items, accounts and
 * tracking rows. A workout is stored as a parent row plus child rows (sections, levels, segments,
 * embedded music) keyed by its workout id, and by section id for segments and embedded music.
 * Loaders such as getWorkOut rebuild that tree by querying the children and assigning them to the
 * entity's fields, and deleteWorkOut removes the children by the same keys. Single-row lookups
 * return the first match, or null when nothing matches.
 */
package com.talterix.common;

import com.talterix.FlashApp;
import com.talterix.entity.Account;
import com.talterix.entity.FriendEntity;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.LevelEntity;
import com.talterix.entity.MusicEmbeddedEntity;
import com.talterix.entity.MusicItem;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.TrackingEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.entity.WorkoutHistory;
import com.talterix.entity.WorkoutSentHistory;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataController {

	private DataController() {
	}

	private static DataController instance;

	/**
	 * Creates the instance on the first call; after destroy() the next call creates a new one. The
	 * class holds no other state, so old and new instances behave the same.
	 */
	public static DataController getInstance() {
		if (instance == null) {
			instance = new DataController();
		}
		return instance;
	}

	// GENRE REGISTRATION ---------------------------------------------------------------------------------------------/
	public List<ItemGenre> getListGenres() {
		List<ItemGenre> res = new ArrayList<ItemGenre>();
		Iterator<ItemGenre> it = SugarRecord.findAll(ItemGenre.class);

		// A null iterator from findAll yields an empty list, not null.
		if (it != null) {
			while (it.hasNext()) {
				res.add(it.next());
			}
		}

		return res;
	}

	public void saveListGenres(List<ItemGenre> genres) {

		for (ItemGenre g : genres) {
			saveGenre(g);
		}
	}

	public void saveGenre(ItemGenre g) {
		SugarRecord.save(g);
	}

	public ItemGenre getGenre(String genreId) {
		ItemGenre res = null;

		// Only the first row is returned if several share the genre id.
		List<ItemGenre> il = SugarRecord.find(ItemGenre.class, "GENREID = ?", genreId);
		if (!il.isEmpty()) {
			res = il.get(0);
		}

		return res;
	}

	public void deleteAllGenres() {
		SugarRecord.deleteAll(ItemGenre.class);
	}

	// FRIENDS REGISTRATION -------------------------------------------------------------------------------------------/
	public List<FriendEntity> getListFriends() {
		List<FriendEntity> res = new ArrayList<FriendEntity>();
		Iterator<FriendEntity> it = SugarRecord.findAll(FriendEntity.class);

		// Each friend gets its sent-workout history attached, which costs one query per friend.
		while (it.hasNext()) {
			FriendEntity f = it.next();
			f.setListWorkoutSentHistory(getListWorkoutSent(f.getId()));
			res.add(f);
		}

		return res;
	}

	public void saveListFriends(List<FriendEntity> friends) {
		// Both friends and sent history are cleared first, so the given list becomes the complete
		// stored set.
		deleteAllFriends();
		for (FriendEntity f : friends) {
			saveFriend(f);
		}
	}

	public void saveFriend(FriendEntity friend) {
		// The friend row goes through saveWithStringId, then each of its sent-history rows is
		// saved with a plain save.
		saveWithStringId(friend);
		for (WorkoutSentHistory w : friend.getListWorkoutSentHistory()) {
			saveWorkoutSent(w);
		}
	}

	public void deleteFriend(String friendId) {

		// First, delete all workout sent to the friendId
		for (WorkoutSentHistory w : getListWorkoutSent(friendId)) {
			// Every row found here carries friendId, so deleting by its friend id removes that
			// friend's sent history before the friend row itself.
			deleteWorkoutSent(w.getFriendId());
		}
		SugarRecord.deleteAll(FriendEntity.class, "FRIEND_ID = ?", friendId);
	}

	public void deleteAllFriends() {
		// Sent history is cleared together with the friends it refers to, so no orphaned rows
		// remain.
		SugarRecord.deleteAll(WorkoutSentHistory.class);
		SugarRecord.deleteAll(FriendEntity.class);
	}

	// WORKOUT SENT REGISTRATION --------------------------------------------------------------------------------------/
	public void saveWorkoutSent(WorkoutSentHistory ws) {
		SugarRecord.save(ws);
	}

	public void deleteWorkoutSent(String friendId) {
		SugarRecord.deleteAll(WorkoutSentHistory.class, "FRIEND_ID = ?", friendId);
	}

	public List<WorkoutSentHistory> getListWorkoutSent(String friendId) {
		return SugarRecord.find(WorkoutSentHistory.class, "FRIEND_ID = ? ", friendId);
	}

	// WORKOUT REGISTRATION -------------------------------------------------------------------------------------------/
	public void saveWorkoutList(List<WorkOutEntity> workoutList) {
		// Deleting first removes the stored workout and its child rows, so saving the same workout
		// again replaces its children instead of duplicating them.
		for (WorkOutEntity workoutEntity : workoutList) {
			deleteWorkOut(workoutEntity.workoutId);
			saveWorkOut(workoutEntity);
		}
	}

	public void saveCustomWorkout(WorkOutEntity workOutEntity) {
		saveWorkOut(workOutEntity);

		// A workout flagged with embedded music also gets one MusicItem with type id 1 and no
		// name, so countWorkoutMusic and hasExternalMusic count it.
		if (workOutEntity.hasEmbeddedMusic) {
			MusicItem i = new MusicItem();
			i.setWorkoutId(workOutEntity.workoutId);
			i.setTypeId(1);
			i.setMusicName(null);
			MusicItem[] ia = new MusicItem[1];
			ia[0] = i;
			SugarRecord.saveInTx(ia);
		}

	}

	public void saveWorkOut(WorkOutEntity i) {
		SugarRecord.save(i);
		// The workout row is saved first, then all sections and levels, then each section's
		// segments. Segments are saved as they are, so they must already hold the WORKOUT_ID and
		// SECTION_ID values that getSegmentList queries by.
		saveAll(i.sections);
		saveAll(i.levels);

		for (SectionEntity s : i.sections) {

			saveAll(s.segments);

			if (s.musicEmbedded != null) {
				// The embedded music takes its keys from the parent section and workout, so
				// getMusicEmbedded(workoutId, sectionId) finds it later.
				s.musicEmbedded.sectionId = s.id;
				s.musicEmbedded.workoutId = i.workoutId;
				saveWithStringId(s.musicEmbedded);
			}
		}
	}

	// After the insert, Sugar 1.5 sets a field named id to the new row's Long and catches only
	// IllegalAccessException; the entities whose id is a String make that throw, the row saved.
	private static void saveWithStringId(Object entity) {
		try {
			SugarRecord.save(entity);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Lets one loop save a list of any entity type through the String-id path.
	 */
	private static void saveAll(List<?> entities) {
		for (Object entity : entities) {
			saveWithStringId(entity);
		}
	}

	/**
	 * Saves only the workout row; sections, levels and other children are left as stored.
	 */
	public void saveSimpleWorkout(WorkOutEntity i) {
		SugarRecord.save(i);
	}

	public void deleteWorkOut(String workoutId) {
		SugarRecord.deleteAll(WorkOutEntity.class, "WORKOUT_ID = ? ", workoutId);

		// Sections are read before deleteSection runs because their ids are needed to delete
		// segments and embedded music; after that delete the list would be empty.
		List<SectionEntity> sectionList = getSectionList(workoutId);

		deleteSection(workoutId);

		for (SectionEntity s : sectionList) {
			deleteSegment(workoutId, s.id);
			deleteMusicEmbeded(workoutId, s.id);
		}

		deleteLevel(workoutId);
	}

	public WorkoutHistory getWorkoutHistory(String workoutHistoryId) {
		ArrayList<WorkoutHistory> itens = new ArrayList<WorkoutHistory>();
		// Returns the first matching history row, or null when there is none.
		itens = (ArrayList<WorkoutHistory>) SugarRecord.find(
				WorkoutHistory.class, "WORKOUT_HISTORY_ID = ? ",workoutHistoryId);

		if(itens.size() > 0)
		    return itens.get(0);
		else
			return null;
	}

	public void deleteWorkoutHistory(WorkoutHistory entity) {
		SugarRecord.deleteAll(WorkoutHistory.class,"WORKOUT_HISTORY_ID=?",entity.getWorkoutHistoryId());
	}

	public void deleteSection(String workoutId) {
		SugarRecord.deleteAll(SectionEntity.class, "WORKOUT_ID = ? ", workoutId);
	}

	public void deleteSegment(String workoutId, String sectionId) {
		SugarRecord.deleteAll(SegmentEntity.class, "WORKOUT_ID = ? AND SECTION_ID = ?", workoutId, sectionId);
	}

	public void deleteMusicItem(String workoutId) {
		SugarRecord.deleteAll(MusicItem.class, "WORKOUT_ID = ?", workoutId);
	}

	public void deleteMusicEmbeded(String workoutId, String sectionId) {
		SugarRecord.deleteAll(MusicEmbeddedEntity.class, "WORKOUT_ID = ? AND SECTION_ID = ?", workoutId, sectionId);
	}

	public void deleteLevel(String workoutId) {
		SugarRecord.deleteAll(LevelEntity.class, "WORKOUT_ID = ? ", workoutId);
	}

	public int getNextOrderNoWorkout() {
		// The max is aliased to ORDER_NO so that it maps onto orderNo: a highest order of 7
		// returns 8. The method returns -1 only when the query gives no row at all.
		List<WorkOutEntity> l = SugarRecord.findWithQuery(WorkOutEntity.class,
				"select max(workout.ORDER_NO) as ORDER_NO from workout");

		if (l != null && l.size() > 0) {
			return l.get(0).orderNo + 1;
		} else {
			return -1;
		}
	}

	public List<WorkOutEntity> getDownloadedWorkoutList() {
		// Lists workouts with download state 4 that belong to no user, ordered by ORDER_NO. Levels
		// are attached; sections are not.
		List<WorkOutEntity> l = SugarRecord.find(WorkOutEntity.class, "DOWNLOAD_STATE = ? AND USER_EMAIL is null",
				new String[] { String.valueOf(4) }, null, "ORDER_NO", null);

		for (WorkOutEntity w : l) {
			w.levels = (ArrayList<LevelEntity>) getLevelList(w.workoutId);
		}
		return l;
	}

	public List<WorkOutEntity> getMyWorkoutList(String userEmail) {
		// Lists the user's own TYPE_MY_CLASS workouts with the highest ORDER_NO first, each with
		// its levels ordered by LEVEL_NO.
		List<WorkOutEntity> l = SugarRecord.find(WorkOutEntity.class, "USER_EMAIL = ? AND TYPE = ?", new String[] {
				userEmail, String.valueOf(WorkOutEntity.TYPE_MY_CLASS) }, null, "ORDER_NO DESC", null);
		for (WorkOutEntity w : l) {
			w.levels = (ArrayList<LevelEntity>) SugarRecord.find(LevelEntity.class, "WORKOUT_ID = ?",
					new String[] { w.workoutId }, null, "LEVEL_NO", null);
		}
		return l;
	}



	public List<ItemGenre> getWorkoutReceived(String userEmail) {
		List<ItemGenre> entityList = new ArrayList<>();

		// count(*) is aliased to DESCRIPTION so the grouped result can map onto WorkOutEntity;
		// each row gives one sender name and how many type 2 workouts came from it. The rows have
		// no ID, which Sugar's findWithQuery needs, so they are read from the cursor.
		SugarDb db = new SugarDb(FlashApp.getContext());
		Cursor cursor = db.getDB().rawQuery(
				"SELECT count(*) as DESCRIPTION, ASSIGNED_MEMBER_NAME FROM workout " +
						"WHERE USER_EMAIL = ? " +
						"AND ASSIGNED_MEMBER_NAME is not null " +
						"and TYPE = ? GROUP BY ASSIGNED_MEMBER_NAME", new String[] { userEmail, String.valueOf(WorkOutEntity.TYPE_ASSIGN) });
		List<WorkOutEntity> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			WorkOutEntity row = new WorkOutEntity();
			row.description = cursor.getString(0);
			row.assignedMemberName = cursor.getString(1);
			res.add(row);
		}
		// The cursor and the database are closed before the result list is built.
		cursor.close();
		db.close();

		// Each sender group becomes an ItemGenre whose id and title are the sender name and whose
		// subtitle is the count as text; a sender of 3 workouts gets the subtitle "3".
		for (WorkOutEntity entity : res){
			ItemGenre i = new ItemGenre();
			i.setGenreid(entity.assignedMemberName);
			i.setTitle(entity.assignedMemberName);
			i.setSubtitle(entity.description);
			entityList.add(i);
		}
		return entityList;
	}



	public List<WorkOutEntity> getReceivedWorkoutList(String userEmail) {

		// Lists workouts of type TYPE_ASSIGN stored under the user, highest ORDER_NO first, each
		// with its levels.
		List<WorkOutEntity> entity = SugarRecord.find(WorkOutEntity.class, "USER_EMAIL = ? AND TYPE = ?", new String[] {
				userEmail, String.valueOf(WorkOutEntity.TYPE_ASSIGN) }, null, "ORDER_NO DESC", null);


		for (WorkOutEntity w : entity) {
			w.levels = (ArrayList<LevelEntity>) SugarRecord.find(LevelEntity.class, "WORKOUT_ID = ?",
					new String[] { w.workoutId }, null, "LEVEL_NO", null);
		}
		return entity;
	}

	public List<WorkOutEntity> getReceivedWorkoutListByAssigned(String assignedMemberName, String userEmail) {

		// Same as getReceivedWorkoutList, but narrowed to one sender name.
		List<WorkOutEntity> entity = SugarRecord.find(WorkOutEntity.class, "ASSIGNED_MEMBER_NAME = ? AND TYPE = ? AND USER_EMAIL = ?", new String[] {
				assignedMemberName, String.valueOf(WorkOutEntity.TYPE_ASSIGN),userEmail }, null, "ORDER_NO DESC", null);

		for (WorkOutEntity w : entity) {
			w.levels = (ArrayList<LevelEntity>) SugarRecord.find(LevelEntity.class, "WORKOUT_ID = ?",
					new String[] { w.workoutId }, null, "LEVEL_NO", null);
		}
		return entity;
	}

	public WorkOutEntity getSimpleWorkOut(String workoutId) {
		// Returns only the workout row; sections and levels stay unloaded.
		List<WorkOutEntity> w = SugarRecord.find(WorkOutEntity.class, "WORKOUT_ID = ?", workoutId);
		if (!w.isEmpty()) {
			return w.get(0);
		}

		return null;
	}

	public List<WorkOutEntity> getSimpleRegularWorkoutList() {
		// Returns only rows of type 0, with no children attached.
		List<WorkOutEntity> entityList = SugarRecord.find(WorkOutEntity.class, "TYPE = ?", String.valueOf(0));
		return entityList;
	}

	public WorkOutEntity getWorkOut(String workoutId) {
		WorkOutEntity w = null;
		// Loads the full tree: sections with their segments and embedded music through
		// getSectionList, and levels ordered by LEVEL_NO.
		List<WorkOutEntity> l = SugarRecord.find(WorkOutEntity.class, "WORKOUT_ID = ?", workoutId);
		if (l.isEmpty()) {
			w = null;
		} else {
			w = l.get(0);
		}

		if (w != null) {
			w.sections = (ArrayList<SectionEntity>) getSectionList(workoutId);
			w.levels = (ArrayList<LevelEntity>) getLevelList(workoutId);
		}

		return w;
	}

	public List<LevelEntity> getLevelList(String workoutId) {
		return (ArrayList<LevelEntity>) SugarRecord.find(LevelEntity.class, "WORKOUT_ID = ?",
				new String[] { workoutId }, null, "LEVEL_NO", null);
	}

	public MusicEmbeddedEntity getMusicEmbedded(String workoutId, String sectionId) {
		MusicEmbeddedEntity entity = null;

		// Looks up embedded music by its parent keys, as saveWorkOut stores them.
		List<MusicEmbeddedEntity> l = SugarRecord.find(MusicEmbeddedEntity.class,
				"WORKOUT_ID = ? AND SECTION_ID = ?", workoutId, sectionId);

		if (!l.isEmpty()) {
			entity = l.get(0);
		}

		return entity;
	}

	public MusicEmbeddedEntity getMusicEmbedded(String musicEmbeddedId) {
		MusicEmbeddedEntity entity = null;

		// Looks up embedded music by its own id rather than by its parents.
		List<MusicEmbeddedEntity> l = SugarRecord.find(MusicEmbeddedEntity.class, "MUSIC_EMBEDDED_ID = ?",
				musicEmbeddedId);

		if (!l.isEmpty()) {
			entity = l.get(0);
		}

		return entity;
	}

	public void saveMusicEmbedded(MusicEmbeddedEntity entity) {
		saveWithStringId(entity);
	}

	public List<WorkOutEntity> getWorkoutList() {

		// Lists workouts not owned by any user, ordered by ORDER_NO, with their levels.
		List<WorkOutEntity> entityList = SugarRecord.find(WorkOutEntity.class, "USER_EMAIL is null", null, null,
				"ORDER_NO", null);

		for (WorkOutEntity w : entityList) {
			w.levels = (ArrayList<LevelEntity>) SugarRecord.find(LevelEntity.class, "WORKOUT_ID = ?",
					new String[] { w.workoutId }, null, "LEVEL_NO", null);
		}

		return entityList;
	}

	public long countVisibleWorkouts(ItemGenre genre) {
		// Counts a workout when it is not hidden or when it was purchased: HIDDEN=1 with
		// PURCHASED=1 counts, HIDDEN=1 with PURCHASED=0 does not. By SQL rules a null HIDDEN fails
		// the <> test, so that row counts only if PURCHASED is 1.
		return SugarRecord.count(WorkOutEntity.class,"GENRE = ? AND (HIDDEN <> 1 OR PURCHASED = 1)",
				new String[]{genre.getGenreid()});
	}

	public List<WorkOutEntity> getWorkoutList(String genreId) {

		// Unlike the other list methods, this one attaches both levels and full sections to each
		// workout.
		List<WorkOutEntity> entityList = SugarRecord.find(WorkOutEntity.class, "GENRE = ?", new String[] { genreId },
				null, "ORDER_NO", null);

		for (WorkOutEntity w : entityList) {
			w.levels = (ArrayList<LevelEntity>) SugarRecord.find(LevelEntity.class, "WORKOUT_ID = ?",
					new String[] { w.workoutId }, null, "LEVEL_NO", null);
			w.sections = (ArrayList<SectionEntity>) getSectionList(w.workoutId);
		}

		return entityList;
	}

	public List<SectionEntity> getSectionList(String workoutId) {
		List<SectionEntity> l = (ArrayList<SectionEntity>) SugarRecord.find(SectionEntity.class,
				"WORKOUT_ID = ? ", workoutId);

		// Each section gets its segments and embedded music, which costs two queries per section.
		for (SectionEntity s : l) {
			s.segments = (ArrayList<SegmentEntity>) getSegmentList(s.id, workoutId);
			s.musicEmbedded = getMusicEmbedded(workoutId, s.id);
		}

		return l;
	}

	public List<SegmentEntity> getSegmentList(String sectionId, String workoutId) {
		return (ArrayList<SegmentEntity>) SugarRecord.find(SegmentEntity.class,
				"SECTION_ID = ? AND WORKOUT_ID = ?", sectionId, workoutId);
	}

	public boolean isExistWorkout(String workoutId, String userEmail) {
		long count;

		// A null email checks for the workout under any owner.
		if (userEmail != null) {
			count = SugarRecord.count(WorkOutEntity.class, "USER_EMAIL = ? AND WORKOUT_ID = ? ", new String[] {
					userEmail, workoutId });
		} else {
			count = SugarRecord.count(WorkOutEntity.class, "WORKOUT_ID = ? ", new String[] { workoutId });
		}

		return count > 0;
	}

	public boolean isExistMusicEmbeded(String musicEmbeddedId) {
		long count;
		count = SugarRecord.count(MusicEmbeddedEntity.class, "MUSIC_EMBEDDED_ID = ? ",
				new String[] { musicEmbeddedId });
		return count > 0;
	}

	public List<WorkoutHistory> getAllWorkoutHistory() {
		List<WorkoutHistory> result = new ArrayList<WorkoutHistory>();
		Iterator<WorkoutHistory> it = SugarRecord.findAll(WorkoutHistory.class);

		while (it.hasNext()) {
			result.add(it.next());
		}
		// The sort uses WorkoutHistory's own natural ordering.
		Collections.sort(result);

		return result;
	}

	public void saveMusicItem(MusicItem musicItem) {
		SugarRecord.save(musicItem);
	}

	public long saveWorkoutHistory(WorkoutHistory workoutHistory) {
		// Returns the row id that Sugar assigned to the saved history.
		long id = SugarRecord.save(workoutHistory);
		return id;
	}

	public void saveWorkoutMusic(MusicItem musicItem) {
		SugarRecord.save(musicItem);
	}

	public long countWorkoutMusic(String workoutId) {
		// if music item exists
		return SugarRecord.count(MusicItem.class, "WORKOUT_ID = ?", new String[] { workoutId });
	}

	/**
	 * Counts only the music items of the given album-or-playlist kind.
	 */
	public long countWorkoutChildMusic(String workoutId, int albumOrPlaylist) {
		// if music item exists
		return SugarRecord.count(MusicItem.class, "WORKOUT_ID = ? AND ALBUM_OR_PLAYLIST = ?", new String[] {
				workoutId, String.valueOf(albumOrPlaylist) });
	}

	public MusicItem getWorkoutMusic(String workoutId) {
		ArrayList<MusicItem> itens = new ArrayList<MusicItem>();
		// Returns the first music item of the workout, or null when there is none.
		itens = (ArrayList<MusicItem>) SugarRecord.find(MusicItem.class, "WORKOUT_ID = ? ", workoutId);

		if (itens.size() > 0)
			return itens.get(0);
		else
			return null;
	}

	public void saveAccount(Account a) {
		// Removing rows with the same email first keeps at most one account per email.
		SugarRecord.deleteAll(Account.class, "EMAIL = ? ", a.getEmail());
		SugarRecord.save(a);
	}

	public Account getAccountByEmail(String userEmail) {
		ArrayList<Account> itens = new ArrayList<Account>();
		itens = (ArrayList<Account>) SugarRecord.find(Account.class, "EMAIL = ? ", userEmail);

		Account acc = null;
		if (itens.size() > 0) {
			// When there are duplicates, the first row found is the one kept.
			acc = itens.get(0);
		}

		if (itens.size() > 1) {
			// Delete all accounts with the userEmail and add only the acc
			// variable
			SugarRecord.deleteAll(Account.class, "EMAIL = ? ", userEmail);
			SugarRecord.save(acc);
		}

		return acc;
	}

	public void updateWorkout(WorkOutEntity w) {
		SugarRecord.save(w);
	}

	public void deleteAccount() {
		SugarRecord.deleteAll(Account.class);
	}



	public WorkOutEntity getQuickStartWorkout() {
		// Takes the quick-start workout id from UserEnv and returns only the workout row, without
		// children.
		String workoutId = UserEnv.getQuickStartId(FlashApp.getContext());
		ArrayList<WorkOutEntity> itens = new ArrayList<WorkOutEntity>();
		itens = (ArrayList<WorkOutEntity>) SugarRecord.find(WorkOutEntity.class, "WORKOUT_ID = ? ", workoutId);

		if (itens.size() > 0)
			return itens.get(0);
		else
			return null;
	}

	public void saveTracking(TrackingEntity t) {
		SugarRecord.save(t);
	}

	public void deleteTracking(String objectId) {
		SugarRecord.deleteAll(TrackingEntity.class, "OBJECT_ID = ?", objectId);
	}

	public List<TrackingEntity> getAllTracking(String userEmail) {
		return SugarRecord.find(TrackingEntity.class, "USER_EMAIL = ?", userEmail);
	}

	public void destroy() {
		// Clears the singleton so that the next getInstance call creates a new one.
		instance = null;
	}

	public List<WorkoutHistory> findAllUnsyncedHistories() {
		// A null SYNC value counts as unsynced, just like 0.
		return SugarRecord.find(WorkoutHistory.class,"SYNC = 0 OR SYNC IS NULL");
	}

	public void deleteAllHistories() {
		// Rows are deleted one by one by history id. The final deleteAll also removes rows whose
		// history id is null, which "= ?" can never match.
		Iterator<WorkoutHistory> iterator = SugarRecord.findAll(WorkoutHistory.class);
		while (iterator.hasNext()) {
			WorkoutHistory entity = iterator.next();
			deleteWorkoutHistory(entity);
		}

		SugarRecord.deleteAll(WorkoutHistory.class);
	}

	public void update(WorkoutHistory workoutHistory) {
		SugarRecord.save(workoutHistory);
	}

	public boolean hasExternalMusic(String workoutId) {

		// Returns true when the workout has any music item or any embedded music; for example, 0
		// items and 1 embedded row gives true.
		return SugarRecord.count(MusicItem.class, "WORKOUT_ID = ?", new String[] { workoutId })
				+ SugarRecord.count(MusicEmbeddedEntity.class, "WORKOUT_ID = ?", new String[] { workoutId }) > 0;
	}
}
