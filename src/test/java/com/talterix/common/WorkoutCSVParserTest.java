package com.talterix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talterix.FlashApp;
import com.talterix.entity.LevelEntity;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkoutCSVParserTest {

    private static final String CSV =
            "Workout Id,Workout Title,Genre,Section Prefix,Section Title,New Song Id,Rpm,Level Resistance,Ride Position,%FTW,Routine Duration,Hidden\n"
            + "W12,Climb,power,1,Warm up,song_1,85.7,low,seated,50,60,yes\n"
            + ",,,,,,90,medium,standing,80,120,\n"
            + ",,,2,Top,,70,high,seated,110,30,\n";

    @Test
    public void masterCsvIsSavedAndReadBack() {
        WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), null, null, CSV, null, 0, 0);

        WorkOutEntity w = DataController.getInstance().getWorkOut("W12");
        assertEquals("Climb", w.title);
        assertEquals(1, w.hidden);
        assertTrue(w.hasEmbeddedMusic);
        assertEquals(210, w.duration);
        assertEquals(0 + 12 + 1, w.orderNo);
        assertEquals(WorkOutEntity.STATE_FREE, w.downloadState);

        assertEquals(2, w.sections.size());
        SectionEntity warmUp = w.sections.get(0);
        assertEquals("Warm up", warmUp.title);
        assertEquals("song_1", warmUp.musicEmbedded.id);
        assertEquals(2, warmUp.segments.size());
        SegmentEntity first = warmUp.segments.get(0);
        assertEquals(85, first.rpm);
        assertEquals("LOW", first.resistance);
        assertEquals("SEATED", first.position);
        assertEquals(1, first.levelNo);
        assertEquals(3, warmUp.segments.get(1).levelNo);
        assertEquals(5, w.sections.get(1).segments.get(0).levelNo);

        int[] levelSeconds = new int[6];
        for (LevelEntity level : w.levels) {
            levelSeconds[level.levelNo] = level.duration;
        }
        assertEquals(60, levelSeconds[1]);
        assertEquals(120, levelSeconds[3]);
        assertEquals(30, levelSeconds[5]);
    }
}
