/*
 * Converts workouts to and from CSV text, and saves parsed workouts to the database. Reading goes
 * through parserWorkoutList. It takes the first row as the header and maps each later row onto the
 * most recent workout, section and segment, so one row can open all three at once. Writing goes
 * through wirteEntryList, which lays rows out the same way under the fixed header
 * CSVIdentify.ARRAY. parserCSVAndSaveToDatabase parses a string, then for each workout either
 * saves it as new or, depending on type, replaces the stored copy while keeping some of its local
 * state.
 */
package com.talterix.common;

import android.content.Context;

import com.talterix.entity.Account;
import com.talterix.entity.MusicEmbeddedEntity;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.util.Utils;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorkoutCSVParser {

    /**
     * Column names shared by the reader and the writer. The reader finds each column by trimmed,
     * case-insensitive name, so column order in an input file does not matter.
     */
    private static class CSVIdentify {
        public static String Workout_Id = "Workout Id";
        public static String User_Id = "User Id";
        public static String Genre = "Genre";
        public static String Workout_Duration = "Workout Duration";
        public static String Workout_Title = "Workout Title";
        public static String Description = "Description";
        public static String Section_Prefix = "Section Prefix";
        public static String Section_Title = "Section Title";
        public static String New_Song_Id = "New Song Id";
        public static String New_Song_Title =  "New Song Title";
        public static String New_Song_Artist =  "New Song Artist";
        public static String New_Song_Bpm = "New Song Bpm";
        public static String New_VO_Id = "New VO Id";
        public static String Rpm = "Rpm";
        public static String Level_Resistance = "Level Resistance";
        public static String Ride_Position = "Ride Position";
        public static String FTW = "%FTW";
        public static String Routine_Duration = "Routine Duration";
        public static String Hidden = "Hidden";
        /**
         * Header and column order for every written row. Hidden is not in this array, so written
         * files have no Hidden column, and reading them back sets hidden to 0.
         */
        public static String[] ARRAY = new String[]{ Workout_Id,
                User_Id,Genre, Workout_Duration, Workout_Title, Description,
                Section_Prefix, Section_Title,
                New_Song_Id,New_Song_Title,New_Song_Artist, New_Song_Bpm, New_VO_Id,
                Rpm,
                Level_Resistance,
                Ride_Position,
                FTW,Routine_Duration};

        /**
         * Exact, case-sensitive position of a column in ARRAY, or -1. The writer only asks for
         * names that are in ARRAY, so it always gets a valid index.
         */
        public static int getIndex(String str)
        {
            for(int i = 0; i < ARRAY.length; i++)
            {
                if (ARRAY[i].equals(str))
                    return i;
            }

            return -1;
        }
    }

    /**
     * Returns an empty list unless CommonUtils.numberOfLineString reports more than one line,
     * meaning a header plus at least one row. Any exception is dropped and also yields the empty
     * list.
     */
    public  static List<WorkOutEntity> readFromString(String content)
    {
        List<WorkOutEntity> workOutEntities = new ArrayList<>();

        if (CommonUtils.numberOfLineString(content) > 1)
        {
            try {
                StringReader stringReader = new StringReader(content);
                CSVReader reader = new CSVReader(stringReader);

                workOutEntities = parserWorkoutList(reader);
            }
            catch (Exception e) {}
        }

        return workOutEntities;
    }

    /**
     * Reads workouts from a CSV file. If the file can't be opened, the exception is printed and an
     * empty list is returned.
     */
    public  static List<WorkOutEntity> readFromFile(File csvFile)
    {
        List<WorkOutEntity> workOutEntities = new ArrayList<>();

        try {
            CSVReader reader = new CSVReader(new FileReader(csvFile));
            workOutEntities = parserWorkoutList(reader);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return workOutEntities;
    }

    /**
     * type selects the handling: 0 keeps stored local state and always replaces; 1 replaces only
     * when updateAt is newer; 2 strips embedded music and is never updated once stored. orderNo is
     * the base for the order numbers given to the parsed workouts in sequence.
     */
    public static void parserCSVAndSaveToDatabase(Context context, String assignedMemberName,String userEmail,String stringData, String updateAt,int orderNo,int type)
    {

        // 1-based position of the workout in the parsed list, added to each orderNo so workouts
        // keep their CSV order.
        int no = 0;
        List<WorkOutEntity> workOutEntities = WorkoutCSVParser.readFromString(stringData);
        for (WorkOutEntity workOutEntity : workOutEntities) {
            no ++;
            workOutEntity.updateAt = updateAt;
            // Runs before the existence check, so new workouts are saved with their level entities
            // already generated.
            workOutEntity.generateLevelEntities();
            // For master workouts (type 0), all non-digits are stripped from the id and the rest
            // taken as a number, e.g. "W12a3" gives 123; members' workouts have UUID ids.
            int idOrderNo = type != 0 ? 0 : Integer.valueOf(workOutEntity.workoutId.replaceAll("\\D+",""));
            // Example: base 100 and the third workout, "W12a3", as type 0 gives 100 + 123 + 3 =
            // 226; as type 1 it gives 100 + 0 + 3 = 103. For type 0 an id with no digits makes
            // Integer.valueOf("") throw NumberFormatException, which is not caught here and ends
            // the loop.
            workOutEntity.orderNo = orderNo + idOrderNo + no;

            //Chưa download,cập nhật trạng thái download ?
            if (!DataController.getInstance().isExistWorkout(workOutEntity.workoutId,userEmail)) {
                //Lưu trạng thái download
                workOutEntity.type = type;
                // Type 2 first falls into the else branch and gets state 0, then the block below
                // overrides it with 4.
                if (type == 1) {
                    workOutEntity.downloadState = 4;
                    workOutEntity.assignedMemberName = assignedMemberName;
                }
                else {
                    workOutEntity.downloadState = 0;
                }

                // The genre from the CSV is replaced with "received" for this type.
                if (type == 2) {
                    workOutEntity.genre = "received";
                    workOutEntity.downloadState = 4;
                    workOutEntity.assignedMemberName = assignedMemberName;
                    // Received workouts are stored without embedded music
                    for (SectionEntity sectionEntity : workOutEntity.sections) {
                        sectionEntity.musicEmbedded = null;
                    }
                    workOutEntity.hasEmbeddedMusic = false;
                }

                //Gán userEmail
                if (userEmail != null) {
                    workOutEntity.userEmail = userEmail;
                }
                else {
                    //Đây là bài tập không dùng cần gán cho user hiện tại
                    Account account = DataController.getInstance().getAccountByEmail(UserEnv.getUserEmail(context));
                    // With no userEmail given, the owner is the account of the current user's
                    // email. If no such account exists, userEmail stays as the entity left it.
                    if (account != null) {
                        workOutEntity.userEmail = account.getEmail();
                    }
                }


                //Save
                DataController.getInstance().saveWorkOut(workOutEntity);
            }
            //Đã download,cập nhật lại item
            else {
                // Only types 1 and 0 update an existing workout; for any other type the already
                // stored copy is left as it is.
                if (type == 1) {
                    // The existence check above matches workoutId and userEmail, but this lookup
                    // uses workoutId alone.
                    WorkOutEntity storedWorkOut = DataController.getInstance().getSimpleWorkOut(workOutEntity.workoutId);
                    if (storedWorkOut != null) {
                        //Cập nhật nếu updateAt mới hơn updateAt hiện tại
                        long storedUpdateTime = WorkOutEntity.formatTimeToLong(storedWorkOut.updateAt);

                        // Replaces only when the incoming updateAt is strictly later than the
                        // stored one; an equal or earlier time leaves the stored workout
                        // untouched.
                        if (storedUpdateTime < WorkOutEntity.formatTimeToLong(updateAt)) {
                            //Tạo workout mới,update object lưu và xóa object cũ
                            workOutEntity.type = type;
                            workOutEntity.downloadState = 4;
                            workOutEntity.assignedMemberName = assignedMemberName;

                            if (userEmail != null) {
                                workOutEntity.userEmail = userEmail;
                            }
                            else {
                                workOutEntity.userEmail = UserEnv.getUserEmail(context);
                            }


                            // Called a second time on the same entity, after type, owner and state
                            // were set.
                            workOutEntity.generateLevelEntities();
                            for (SectionEntity sectionEntity : workOutEntity.sections)
                            {
                                if (sectionEntity.musicEmbedded != null )
                                {
                                    // New sections and music rows come from the CSV without the
                                    // downloaded file, so localPath and duration are copied from
                                    // the stored music with the same id. Music ids not yet stored
                                    // keep whatever the parser left.
                                    MusicEmbeddedEntity musicEmbeded = DataController.getInstance().getMusicEmbedded(sectionEntity.musicEmbedded.id);
                                    if (musicEmbeded != null) {
                                        sectionEntity.musicEmbedded.localPath = musicEmbeded.localPath;
                                        sectionEntity.musicEmbedded.duration = musicEmbeded.duration;
                                    }
                                }
                            }

                            //Xóa object cũ
                            DataController.getInstance().deleteWorkOut(storedWorkOut.workoutId);
                            // Both records share one workoutId, which is why the old one is
                            // deleted before the new one is saved.
                            DataController.getInstance().saveWorkOut(workOutEntity);

                        }
                    }
                }
                else if (type == 0) {

                    // Uses getWorkOut rather than the getSimpleWorkOut used for type 1. The stored
                    // fields copied below are taken from this record.
                    WorkOutEntity storedWorkOut = DataController.getInstance().getWorkOut(workOutEntity.workoutId);
                    if (storedWorkOut != null) {
                        // Type 0 keeps the stored download state, owner, type, assigned member and
                        // local music paths, but always replaces the record regardless of updateAt.
                        workOutEntity.downloadState = storedWorkOut.downloadState;
                        workOutEntity.userEmail = storedWorkOut.userEmail;
                        workOutEntity.type = storedWorkOut.type;
                        workOutEntity.assignedMemberName = storedWorkOut.assignedMemberName;

                        //Cap nhat localPath cu neu workOutEntity la music embed
                        for (SectionEntity sectionEntity : workOutEntity.sections) {
                            if (sectionEntity.musicEmbedded != null) {
                                // Only localPath is carried over for type 0; unlike type 1,
                                // duration is not.
                                MusicEmbeddedEntity musicEmbeded = DataController.getInstance().getMusicEmbedded(sectionEntity.musicEmbedded.id);
                                if (musicEmbeded != null) {
                                    sectionEntity.musicEmbedded.localPath = musicEmbeded.localPath;
                                }
                            }
                        }

                        //Xóa object cũ
                        DataController.getInstance().deleteWorkOut(storedWorkOut.workoutId);
                        DataController.getInstance().saveWorkOut(workOutEntity);
                    }
                }
            }
        }
    }

    /**
     * Column index by trimmed, case-insensitive name; the first match wins. A null header row
     * gives -1.
     */
    private static int getIndex(String[] datas,String str)
    {
        if (datas == null) return  -1;

        for(int i = 0; i < datas.length; i++)
        {
            if (datas[i].trim().equalsIgnoreCase(str))
                return i;
        }

        return -1;
    }

    /**
     * Returns the trimmed cell, or "" when the column is absent or the row is shorter than the
     * header. Callers can therefore test isEmpty() without checking for null. Example: a header
     * with 18 columns and a row of 10 cells gives "" for any column past the tenth.
     */
    private static String get(String[] titles, String[] datas, String fieldname)
    {
        int index = getIndex(titles,fieldname);

        if (index < 0) return "";

        if (index < 0 || datas == null || index >= datas.length)
            return "";
        else
            return datas[index].trim();
    }

    /**
     * Any exception ends the loop but keeps everything parsed so far. This includes a section row
     * before any workout, a segment row with no section in its workout, or a bad number. Total
     * times are still computed for what was collected.
     */
    private static List<WorkOutEntity> parserWorkoutList(CSVReader reader)
    {

        List<WorkOutEntity> workOutEntities = new ArrayList<>();

        String[] headerTitle = null;

        String[] line;
        try {
            while((line = reader.readNext()) != null) {
                // Only the first row read is taken as the header; every later row is data.
                if (headerTitle == null) {
                    headerTitle = line;
                    continue;
                }

                // A non-empty Workout Id starts a new workout; rows with an empty id continue the
                // last one.
                String workOutId = get(headerTitle, line, CSVIdentify.Workout_Id);
                if (!workOutId.isEmpty()) {

                    //Work Out objects
                    WorkOutEntity workOutEntity = new WorkOutEntity();
                    workOutEntity.workoutId = workOutId;
                    workOutEntity.userId = get(headerTitle, line, CSVIdentify.User_Id);
                    workOutEntity.genre = get(headerTitle, line, CSVIdentify.Genre);
                    workOutEntity.title = get(headerTitle, line, CSVIdentify.Workout_Title);
                    // A numeric title is reduced to its integer text, e.g. "12.0" becomes "12"; a
                    // non-numeric title such as "Ride 1" throws, and the text is kept.
                    try {
                        workOutEntity.title = String.valueOf((int)Float.parseFloat(workOutEntity.title));
                    } catch (Exception e) {
                    };

                    workOutEntity.description = get(headerTitle, line, CSVIdentify.Description);
                    workOutEntity.hidden = 0;
                    // Only the text "yes" (any case) hides the workout; any other value or a
                    // missing column leaves hidden at 0.
                    if ("yes".equalsIgnoreCase(get(headerTitle, line, CSVIdentify.Hidden)))
                        workOutEntity.hidden = 1;

                    workOutEntities.add(workOutEntity);
                }

                String sectionPrefix = get(headerTitle, line, CSVIdentify.Section_Prefix);
                String sectionTitle = get(headerTitle, line, CSVIdentify.Section_Title);

                // A non-empty prefix or title opens a new section on the last workout. If no
                // workout has been read yet, get(-1) throws and parsing stops.
                if (!sectionPrefix.isEmpty() || !sectionTitle.isEmpty()) {
                    //Section object
                    SectionEntity sectionEntity = new SectionEntity();
                    WorkOutEntity workOutEntityParent = workOutEntities.get(workOutEntities.size() - 1);
                    sectionEntity.workoutId = workOutEntityParent.workoutId;
                    // Section ids are random on every read, so the same CSV parsed twice gives
                    // different section and segment ids.
                    sectionEntity.id = "section_" + UUID.randomUUID().toString();
                    sectionEntity.prefix = sectionPrefix;
                    sectionEntity.title = sectionTitle;


                    //Music embeded object
                    MusicEmbeddedEntity musicEmbeded = new MusicEmbeddedEntity();
                    musicEmbeded.id = get(headerTitle, line, CSVIdentify.New_Song_Id);
                    // Music is attached only when New Song Id is set; bpm is truncated to an int,
                    // e.g. "128.9" gives 128.
                    if (!musicEmbeded.id.isEmpty()) {
                        musicEmbeded.title = get(headerTitle, line, CSVIdentify.New_Song_Title);
                        musicEmbeded.artist = get(headerTitle, line, CSVIdentify.New_Song_Artist);
                        musicEmbeded.bpm = (int) Utils.parseFloat(get(headerTitle, line, CSVIdentify.New_Song_Bpm),0);
                        musicEmbeded.voId = get(headerTitle, line, CSVIdentify.New_VO_Id);
                        musicEmbeded.workoutId = sectionEntity.workoutId;
                        musicEmbeded.sectionId = sectionEntity.id;
                        sectionEntity.musicEmbedded = musicEmbeded;

                        workOutEntityParent.hasEmbeddedMusic = true;
                    }

                    workOutEntityParent.sections.add(sectionEntity);
                }

                // Resistance and Ride Position take no part in the skip test below; on a row that
                // passes it they may be empty.
                String rpmString = get(headerTitle, line, CSVIdentify.Rpm);
                String resistance = get(headerTitle, line, CSVIdentify.Level_Resistance);
                String ridePosition = get(headerTitle, line, CSVIdentify.Ride_Position);
                String ftwString = get(headerTitle, line, CSVIdentify.FTW);
                String timeString = get(headerTitle, line, CSVIdentify.Routine_Duration);

                // A workout or section written without segments leaves these cells empty: its row
                // adds no segment.
                if (rpmString.isEmpty() && ftwString.isEmpty() && timeString.isEmpty()) {
                    continue;
                }

                SegmentEntity segmentEntity = new SegmentEntity();
                // Every other data row must carry numeric Rpm, %FTW and Routine Duration; an empty
                // or non-numeric value throws, is caught below and stops reading, keeping the
                // workouts parsed so far. Values are truncated, so "85.7" becomes 85.
                segmentEntity.rpm =  (int) Float.parseFloat(rpmString);
                // Resistance and position are stored in upper case, so "seated" becomes "SEATED".
                segmentEntity.resistance = resistance.toUpperCase();
                segmentEntity.position = ridePosition.toUpperCase();

                segmentEntity.ftw = (int) Float.parseFloat(ftwString);
                segmentEntity.time = (int) Float.parseFloat(timeString);

                // The segment joins the last section of the last workout. A workout with no
                // section yet makes get(-1) throw, which stops parsing.
                WorkOutEntity workOutEntity = workOutEntities.get(workOutEntities.size() - 1);
                SectionEntity section = workOutEntity.sections.get(workOutEntity.sections.size() - 1);
                segmentEntity.sectionId = section.id;
                segmentEntity.workoutId = workOutEntity.workoutId;
                segmentEntity.id = "segment_" + UUID.randomUUID().toString();
                segmentEntity.getLevelByFTW();
                section.segments.add(segmentEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the loop, so totals include every segment, even if parsing stopped early.
        for (WorkOutEntity w : workOutEntities)
        {
            w.caculateTotalTime();
        }

        return workOutEntities;
    }

    /**
     * Builds the CSV in memory: the ARRAY header, then the rows from wirteEntryList.
     */
    public static String writeToString(List<WorkOutEntity> workOutEntities)
    {
        StringWriter stringWriter = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(stringWriter,',');

        //Title
        csvWriter.writeNext(CSVIdentify.ARRAY);

        //Value
        List<String[]> wirteList = wirteEntryList(workOutEntities);
        csvWriter.writeAll(wirteList);

        try {
            // close flushes the writer into the StringWriter; toString below reads the text only
            // after that.
            csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringWriter.toString();
    }

    /**
     * Same output as writeToString but written to the file, replacing its contents; an IOException
     * is printed and the file may be incomplete.
     */
    public static void  writeToFile(List<WorkOutEntity> workOutEntities,File file) {
        try {
            CSVWriter csvWriter = new CSVWriter(new FileWriter(file), ',');
            //Title
            csvWriter.writeNext(CSVIdentify.ARRAY);

            //Value
            List<String[]> wirteList = wirteEntryList(workOutEntities);
            csvWriter.writeAll(wirteList);
            csvWriter.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rows are packed the way the reader expects. A workout's first row also holds its first
     * section and that section's first segment; each further section starts a new row holding its
     * first segment, and each further segment gets its own row. Example: sections with 3 and 1
     * segments give 4 rows.
     */
    private static List<String[]> wirteEntryList(List<WorkOutEntity> workOutEntities)
    {
        List<String[]> wirteList = new ArrayList<>();

        for (WorkOutEntity w : workOutEntities)
        {

            // The row is added to the list before it is filled; it is the same array object, so
            // later writes still show up in the list.
            String [] value =  new String[CSVIdentify.ARRAY.length];
            wirteList.add(value);

            value[CSVIdentify.getIndex(CSVIdentify.Workout_Id)] = CommonUtils.nulltoEmptyString(w.workoutId);
            value[CSVIdentify.getIndex(CSVIdentify.User_Id)] = CommonUtils.nulltoEmptyString(w.userId);
            value[CSVIdentify.getIndex(CSVIdentify.Genre)] = w.genre;
            // Workout Duration is written here, but the reader never reads it; it recomputes
            // totals from the segments instead.
            value[CSVIdentify.getIndex(CSVIdentify.Workout_Duration)] = String.valueOf(w.duration);
            value[CSVIdentify.getIndex(CSVIdentify.Workout_Title)] = CommonUtils.nulltoEmptyString(w.title);

            value[CSVIdentify.getIndex(CSVIdentify.Description)] = CommonUtils.nulltoEmptyString(w.description);

            for (int i = 0; i < w.sections.size(); i++)
            {
                SectionEntity s = w.sections.get(i);

                // The first section shares the workout's row; later sections get fresh rows whose
                // workout cells stay unset, so the reader attaches them to the same workout.
                String[] sectionValue = value;
                if (i > 0) {
                    sectionValue = new String[CSVIdentify.ARRAY.length];
                    wirteList.add(sectionValue);
                }

                sectionValue[CSVIdentify.getIndex(CSVIdentify.Section_Prefix)] = CommonUtils.nulltoEmptyString(s.prefix.trim());

                sectionValue[CSVIdentify.getIndex(CSVIdentify.Section_Title)] = CommonUtils.nulltoEmptyString(s.title.trim());

                String id = "";//No embedded music
                String title = "";
                String artist = "";
                String bpm = "";
                String voId = "";
                // Without embedded music, all five music cells are written empty, so the reader
                // creates no music entry for the section.
                if (s.musicEmbedded != null)
                {
                    id = CommonUtils.nulltoEmptyString(s.musicEmbedded.id);
                    title = CommonUtils.nulltoEmptyString(s.musicEmbedded.title);
                    artist = CommonUtils.nulltoEmptyString(s.musicEmbedded.artist);
                    bpm = String.valueOf(s.musicEmbedded.bpm);
                    voId = CommonUtils.nulltoEmptyString(s.musicEmbedded.voId);
                }

                sectionValue[CSVIdentify.getIndex(CSVIdentify.New_Song_Id)] = id;
                sectionValue[CSVIdentify.getIndex(CSVIdentify.New_Song_Title)] = title;
                sectionValue[CSVIdentify.getIndex(CSVIdentify.New_Song_Artist)] = artist;
                sectionValue[CSVIdentify.getIndex(CSVIdentify.New_Song_Bpm)] = bpm;
                sectionValue[CSVIdentify.getIndex(CSVIdentify.New_VO_Id)] = voId;

                for (int j = 0; j < s.segments.size(); j++)
                {
                    SegmentEntity segmentEntity = s.segments.get(j);

                    // The first segment shares the section's row; later segments get rows carrying
                    // only segment cells, so the reader adds them to the same section.
                    String [] segmentValue = sectionValue;
                    if (j > 0) {
                        segmentValue = new String[CSVIdentify.ARRAY.length];
                        wirteList.add(segmentValue);
                    }

                    // Numbers are written as integers, which the reader parses back with
                    // Float.parseFloat and truncates to the same values.
                    segmentValue[CSVIdentify.getIndex(CSVIdentify.Rpm)] = String.valueOf(segmentEntity.rpm);
                    segmentValue[CSVIdentify.getIndex(CSVIdentify.Level_Resistance)] = CommonUtils.nulltoEmptyString(segmentEntity.resistance);
                    segmentValue[CSVIdentify.getIndex(CSVIdentify.Ride_Position)] = CommonUtils.nulltoEmptyString(segmentEntity.position).toUpperCase();
                    segmentValue[CSVIdentify.getIndex(CSVIdentify.FTW)] = String.valueOf(segmentEntity.ftw);
                    segmentValue[CSVIdentify.getIndex(CSVIdentify.Routine_Duration)] = String.valueOf(segmentEntity.time);
                }
            }
        }

        return wirteList;
    }
}
