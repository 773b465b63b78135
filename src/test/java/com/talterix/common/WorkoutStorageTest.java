package com.talterix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talterix.entity.MusicEmbeddedEntity;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sugar 1.5 with the entities' String ids: a workout tree saves through DataController and reads back. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutStorageTest {

	@Test
	public void workoutWithSectionsSegmentsLevelsAndMusicReadsBack() {
		WorkOutEntity w = new WorkOutEntity();
		w.workoutId = "w1";
		w.title = "Hills";
		SectionEntity s = new SectionEntity();
		s.id = "section_1";
		s.workoutId = "w1";
		s.title = "Climb";
		SegmentEntity g = new SegmentEntity();
		g.id = "segment_1";
		g.workoutId = "w1";
		g.sectionId = "section_1";
		g.rpm = 70;
		g.time = 60;
		s.segments.add(g);
		s.musicEmbedded = new MusicEmbeddedEntity();
		s.musicEmbedded.id = "music_1";
		s.musicEmbedded.title = "Song";
		w.sections.add(s);
		w.generateLevelEntities();

		DataController.getInstance().saveWorkOut(w);

		WorkOutEntity back = DataController.getInstance().getWorkOut("w1");
		assertTrue(w.equalValue(back));
		assertEquals("segment_1", back.sections.get(0).segments.get(0).id);
		assertEquals("section_1", back.sections.get(0).musicEmbedded.sectionId);
		assertEquals(5, back.levels.size());
	}
}
