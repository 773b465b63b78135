/*
 * Checks how WorkoutCSVParser reads a workout CSV: rows become workouts, sections, segments and
 * levels, saved and read back through DataController. Other tests cover a second save keeping the
 * logged-in owner and a write-then-read round trip. The last test checks that a later timestamped
 * copy replaces the stored one on a clock-change day. Rows with an empty Workout Id continue the
 * workout above, and a non-empty Section Prefix starts a new section.
 */
package com.talterix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talterix.FlashApp;
import com.talterix.entity.Account;
import com.talterix.entity.LevelEntity;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WorkoutCSVParserTest {

    /**
     * Three segments: two under section 1 and one under section 2, lasting 60, 120 and 30 s.
     */
    private static final String CSV =
            "Workout Id,Workout Title,Genre,Section Prefix,Section Title,New Song Id,Rpm,Level Resistance,Ride Position,%FTW,Routine Duration,Hidden\n"
            + "W12,Climb,power,1,Warm up,song_1,85.7,low,seated,50,60,yes\n"
            + ",,,,,,90,medium,standing,80,120,\n"
            + ",,,2,Top,,70,high,seated,110,30,\n";

    @Test
    public void masterCsvIsSavedAndReadBack() {
        // Saved without user, email or time, and with both numbers zero; the workout then comes
        // back with the free state.
        WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), null, null, CSV, null, 0, 0);

        WorkOutEntity w = DataController.getInstance().getWorkOut("W12");
        assertEquals("Climb", w.title);
        assertEquals(1, w.hidden);
        // A New Song Id on the first row marks the workout as having embedded music.
        assertTrue(w.hasEmbeddedMusic);
        // The sum of the segments' Routine Durations: 60 + 120 + 30 = 210.
        assertEquals(210, w.duration);
        assertEquals(0 + 12 + 1, w.orderNo);
        assertEquals(WorkOutEntity.STATE_FREE, w.downloadState);

        assertEquals(2, w.sections.size());
        SectionEntity warmUp = w.sections.get(0);
        assertEquals("Warm up", warmUp.title);
        assertEquals("song_1", warmUp.musicEmbedded.id);
        assertEquals(2, warmUp.segments.size());
        SegmentEntity first = warmUp.segments.get(0);
        // Rpm 85.7 is truncated to 85, not rounded.
        assertEquals(85, first.rpm);
        // Lowercase cells are stored in upper case.
        assertEquals("LOW", first.resistance);
        assertEquals("SEATED", first.position);
        // Level numbers 1, 3 and 5 go with the rows' %FTW values of 50, 80 and 110.
        assertEquals(1, first.levelNo);
        assertEquals(3, warmUp.segments.get(1).levelNo);
        assertEquals(5, w.sections.get(1).segments.get(0).levelNo);

        // Indexed by level number, so the size of 6 fits level 5; levels not present stay 0.
        int[] levelSeconds = new int[6];
        for (LevelEntity level : w.levels) {
            levelSeconds[level.levelNo] = level.duration;
        }
        // Each level here has one segment, so its duration is that row's Routine Duration.
        assertEquals(60, levelSeconds[1]);
        assertEquals(120, levelSeconds[3]);
        assertEquals(30, levelSeconds[5]);
    }

    @Test
    public void masterCsvSavedAgainKeepsItsOwner() {
        Account member = new Account("Ann Rider");
        member.setEmail("ann@csv.example");
        DataController.getInstance().saveAccount(member);
        // The account is logged in before both saves, and the second save must not clear its
        // email.
        UserEnv.setUserLoginAndEmail(FlashApp.getContext(), "Ann Rider", "ann@csv.example");
        WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), null, null, CSV, null, 0, 0);
        WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), null, null, CSV, null, 0, 0);

        assertEquals("ann@csv.example", DataController.getInstance().getWorkOut("W12").userEmail);
    }

    @Test
    public void exportedWorkoutWithoutSegmentsReadsBackWithTheNextOne() {
        // The list is only read, not saved, and must accept the insertion below.
        List<WorkOutEntity> workouts = WorkoutCSVParser.readFromString(CSV);
        WorkOutEntity draft = new WorkOutEntity();
        draft.workoutId = "W13";
        SectionEntity intro = new SectionEntity();
        intro.prefix = "1";
        intro.title = "Intro";
        draft.sections.add(intro);
        // Placed first, with a section but no segments, so W12's rows follow it in the written
        // text.
        workouts.add(0, draft);

        List<WorkOutEntity> back = WorkoutCSVParser.readFromString(WorkoutCSVParser.writeToString(workouts));
        assertEquals(2, back.size());
        assertEquals("Intro", back.get(0).sections.get(0).title);
        assertEquals(0, back.get(0).sections.get(0).segments.size());
        // W12 still totals 210 s, so none of its rows were lost or taken by the workout before it.
        assertEquals(210, back.get(1).duration);
    }

    @Test
    public void newerMyClassCopyReplacesTheStoredOneOnAClockChangeDay() {
        // Times are GMT; on this day 02:00-03:00 does not exist in Berlin.
        TimeZone zone = TimeZone.getDefault();
        // Berlin is the default, so any local-time reading of the GMT strings meets the missing
        // hour; finally restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), "Ann", "ann@csv.example", CSV,
                    "2026-03-29 02:30:00", 1, 1);
            WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), "Ann", "ann@csv.example",
                    CSV.replace("Climb", "Long Climb"), "2026-03-29 03:10:00", 1, 1);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The title from the second CSV shows the later copy won.
        assertEquals("Long Climb", DataController.getInstance().getWorkOut("W12").title);
    }
}
