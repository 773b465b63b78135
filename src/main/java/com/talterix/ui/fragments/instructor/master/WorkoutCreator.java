/*
 * A process-wide singleton that holds the workout being edited, plus a current section and segment
 * that screens share. getCopyWorkoutEntity stores a clone of the workout; edits go to that copy,
 * sectionHasChanged and workoutHasChanged compare it with the stored workout, and
 * updateOrinalSection writes its sections back. Those three methods need getCopyWorkoutEntity to
 * have been called first. destroy clears the instance, so the next getInstance starts empty.
 */
package com.talterix.ui.fragments.instructor.master;

import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;

public class WorkoutCreator {

	private static WorkoutCreator instance;
	private WorkOutEntity workoutEntity;
	private SectionEntity sectionEnity;
	private SegmentEntity segmentEntity;

	private WorkOutEntity workoutCopy;

	private WorkoutCreator() {
		super();
	}

	public static WorkoutCreator getInstance() {
		if (instance == null) {
			instance = new WorkoutCreator();
		}
		return instance;
	}

	public WorkOutEntity getWorkoutEntity() {
		return workoutEntity;
	}

	/**
	 * Each call replaces the previous copy, so edits made to the earlier copy are dropped.
	 */
	public WorkOutEntity getCopyWorkoutEntity() {
		workoutCopy = workoutEntity.clone();
		return workoutCopy;
	}
	
	public void setWorkoutEntity(WorkOutEntity workoutEntity) {
		this.workoutEntity = workoutEntity;
	}

	public SectionEntity getSectionEnity() {
		return sectionEnity;
	}

	public void setSectionEnity(SectionEntity sectionEnity) {
		this.sectionEnity = sectionEnity;
	}

	public SegmentEntity getSegmentEntity() {
		return segmentEntity;
	}

	public void setSegmentEntity(SegmentEntity segmentEntity) {
		this.segmentEntity = segmentEntity;
	}

	/**
	 * Fills the workout with clones of the copy's sections, so later edits to the copy do not
	 * reach the workout.
	 */
	public void updateOrinalSection() {
		workoutEntity.sections.clear();
		for (int i = 0; i < workoutCopy.sections.size(); i++) {
			workoutEntity.sections.add(workoutCopy.sections.get(i).clone());
		}

	}

	/**
	 * Sections are compared by position, so the same sections in another order count as a change.
	 */
	public boolean sectionHasChanged() {

		if (workoutEntity.sections.size() != workoutCopy.sections.size()) {
			return true;
		}

		for (int i = 0; i < workoutEntity.sections.size(); i++) {
			SectionEntity sectionOri = workoutEntity.sections.get(i);
			SectionEntity sectionCopy = workoutCopy.sections.get(i);
			if (!sectionOri.equalValue(sectionCopy))
				return true;
		}

		return false;
	}

	/**
	 * Check workout changed
	 */
	public boolean workoutHasChanged() {

		return !workoutEntity.equalValue(workoutCopy);
	}
	
	public static void destroy(){
		instance = null;		
	}
}
