package com.talterix.ble.common;

import com.talterix.ble.util.Log;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Accumulates one workout session from live, aggregate, power test and pedalling data. Each update
 * method overwrites or extends this state, and resetSession() returns it all to its starting
 * values.
 */
public class Session {

    private static String TAG = "Session";

    // Summary data for the currently active session
    private AggregateData calculatedAggregate = new AggregateData();

    // The first aggregate data seen in this session. Session averages and totals are calculated relative to it.
    private AggregateData aggregateAtStart = null;

    // Averaged histories of %FTP and %max heart rate, available through the accessors below.
    private SummarizedReadingHistory hrpmLevelHistory10s = new SummarizedReadingHistory(10);
    private SummarizedReadingHistory hrpmLevelHistory30s = new SummarizedReadingHistory(30);
    private SummarizedReadingHistory hrpmLevelHistory60s = new SummarizedReadingHistory(60);
    private SummarizedReadingHistory ftpLevelHistory10s = new SummarizedReadingHistory(10);
    private SummarizedReadingHistory ftpLevelHistory30s = new SummarizedReadingHistory(30);
    private SummarizedReadingHistory ftpLevelHistory60s = new SummarizedReadingHistory(60);

    private ArrayList<Float> kmPerLap = new ArrayList<>();
    private ArrayList<Integer> secondsPerLap = new ArrayList<>();

    /**
     * Lap number from the last live reading. Starting at 0 means a first reading with lap 0 opens
     * no lap entry.
     */
    private int lastSeenLapNumber = 0;

    // Number of lap changes seen in this session
    private int recordedLapCount = 0;

    /**
     * Stays 0 until the first live reading, and 0 also means no gap check is made. A reading at
     * workout second 0 therefore looks the same as no reading at all.
     */
    private int lastLiveReadingSeconds; // Remember when the last live reading happened so we can warn if we
    // received readings > 1 second apart, because that makes the IF and TSS scores inaccurate

    private double NPsum;
    private int NPcount;
    private double NP;

    // Store the most recent data we received from the ICG so that we can access it when we need it.
    private PowerTestStreamData lastPowerTestStreamData;
    private PowerTestData lastPowerTestData;
    private ICGPedallingData lastPedallingData;

    Session() {
        resetSession();
    }


    /**
     * The lap lists are replaced with new lists, not cleared. Callers holding the old lists from
     * getKmPerLap() keep the old data. lastPowerTestData is not cleared here, unlike the other two
     * last-received fields.
     */
    public void resetSession() {

        calculatedAggregate.reset();
        aggregateAtStart = null;

        NPsum = 0;
        NPcount = 0;
        NP = 0;

        lastLiveReadingSeconds = 0;

        ftpLevelHistory10s.resetWithReadingInterval(10);
        ftpLevelHistory30s.resetWithReadingInterval(30);
        ftpLevelHistory60s.resetWithReadingInterval(60);

        hrpmLevelHistory10s.resetWithReadingInterval(10);
        hrpmLevelHistory30s.resetWithReadingInterval(30);
        hrpmLevelHistory60s.resetWithReadingInterval(60);
        kmPerLap = new ArrayList<>();
        secondsPerLap = new ArrayList<>();

        lastSeenLapNumber = 0;
        recordedLapCount = 0;

        lastPowerTestStreamData = null;
        lastPedallingData = null;
    }


    // Session Aggregate Data ----------------------------------------------------------------------

    public AggregateData getSessionAggregate() {
        return calculatedAggregate;
    }
    // Get FTP array ----------------------------------------------------------------------

    // These arrays are designed to let you show an 'FTP per 10s' "Colorized Zone Chart". Each entry
    // is the average for one interval, index 0 being the most recent: if you want to show the last 5 minutes
    // over 600 pixels width for example, grab the last 30 readings and draw 2 pixels wide for each.

    public AbstractList<Float> ftpPer10s() {
        return ftpLevelHistory10s.history();
    }

    public AbstractList<Float> ftpPer30s() {
        return ftpLevelHistory30s.history();
    }

    public AbstractList<Float> ftpPer60s() {
        return ftpLevelHistory60s.history();
    }

    public AbstractList<Float> hrpmPer10s() {
        return hrpmLevelHistory10s.history();
    }

    public AbstractList<Float> hrpmPer30s() {
        return hrpmLevelHistory30s.history();
    }

    public AbstractList<Float> hrpmPer60s() {
        return hrpmLevelHistory60s.history();
    }

    // Live data recorded while the bike was pedaling -----------------------------------------------------

    public void updateValuesFromLiveData(LiveData liveData) {

        // Every reading is fed into all six histories. Each history drops readings older than its
        // own last one, so a time going backwards is ignored in each of them.
        ftpLevelHistory10s.addReading((float) liveData.getFtpPercent(), liveData.getWorkoutTime());
        ftpLevelHistory30s.addReading((float) liveData.getFtpPercent(), liveData.getWorkoutTime());
        ftpLevelHistory60s.addReading((float) liveData.getFtpPercent(), liveData.getWorkoutTime());

        hrpmLevelHistory10s.addReading((float) liveData.getHrPercentOfMax(), liveData.getWorkoutTime());
        hrpmLevelHistory30s.addReading((float) liveData.getHrPercentOfMax(), liveData.getWorkoutTime());
        hrpmLevelHistory60s.addReading((float) liveData.getHrPercentOfMax(), liveData.getWorkoutTime());


        // Track distance and time per lap: a new entry is started whenever the lap number changes,
        // and the latest entry keeps being updated with the current lap values.

        if(lastSeenLapNumber != liveData.getCurrentLap()) {

            Log.d(TAG, "session starting to record new lap!");

            // new lap has begun
            lastSeenLapNumber = liveData.getCurrentLap();
            // A lap entry is added on any change of lap number, including a decrease, so
            // recordedLapCount counts changes rather than the highest lap.
            recordedLapCount++;

            // Remember what we were doing at the start of the current lap.
            kmPerLap.add(liveData.getCurrentLapDistance());
            secondsPerLap.add(liveData.getCurrentLapTime());

        }

        // Update the most recent lap times/distances so that users who want to show incomplete laps can still do so
        if(recordedLapCount > 0) {
            // Overwrites the entry just added or an earlier one with the current values, so the
            // last entry always holds the latest distance and time of the lap in progress.
            kmPerLap.set(kmPerLap.size()-1, liveData.getCurrentLapDistance());
            secondsPerLap.set(secondsPerLap.size()-1, liveData.getCurrentLapTime());
        }

        // Update the session aggregates that are affected by our live data
        calculatedAggregate.setPowerMax(Math.max(calculatedAggregate.getPowerMax(), liveData.getPower()));
        calculatedAggregate.setCadenceMax(Math.max(calculatedAggregate.getCadenceMax(), liveData.getCadence()));
        calculatedAggregate.setHrMax(Math.max(calculatedAggregate.getHrMax(), liveData.getHeartRate()));
        calculatedAggregate.setSpeedMax(Math.max(calculatedAggregate.getSpeedMax(), liveData.getSpeed()));

        // Update NP, IF, and TSS once per workout second
        if(lastLiveReadingSeconds != liveData.getWorkoutTime()) {

            // Check to see if there was a delay of more than a second since we last saw live data.
            // Compared against 0 to allow a starting live reading - when lastLiveReadingSeconds isn't set yet.
            if(lastLiveReadingSeconds != 0 && lastLiveReadingSeconds < liveData.getWorkoutTime()-1) {
                Log.d(TAG, "Warning: the app saw a live reading more than one second after the last live reading - gaps over a second large will cause the IF and TSS scores to be inaccurate.");
            }

            lastLiveReadingSeconds = liveData.getWorkoutTime();

            // NP is the fourth root of the average of power^4 over all readings
            NPcount++;
            // The product is computed in the type of getPower() before widening to double. If that
            // is an int, power^2 could overflow only at very large values, and power^4 is done in
            // double.
            double powerSquared = liveData.getPower() * liveData.getPower(); // save it so we don't have to recompute it
            NPsum += (powerSquared*powerSquared);

            // Recalculate Normalized Power now
            NP = Math.sqrt(Math.sqrt(NPsum / (double) NPcount));

            // If ftpIndex is 0, the double divisions below give Infinity or NaN rather than
            // throwing.
            int ftpIndex = BikeData.getInstance().getUserData().getFtpIndex();

            // IF = NP / FTP
            calculatedAggregate.setIntensityFactor((float) (NP / (double) ftpIndex));

            // TSS = IF * 100 * NP * seconds / (FTP * 3600)
            calculatedAggregate.setTrainingStressScore((float) (calculatedAggregate.getIntensityFactor() * 100.0 * NP * (double) NPcount / ((double) ftpIndex * (60.0f * 60.0f))));
        }

    }

    /**
     * Returns the live list, not a copy. Callers see later updates, and changes they make alter
     * the session.
     */
    public ArrayList<Float> getKmPerLap() {
        return kmPerLap;
    }

    public ArrayList<Integer> getSecondsPerLap() {
        return secondsPerLap;
    }

    /**
     * The first aggregate after a reset becomes the baseline, stored by reference. Values at or
     * below the baseline count as zero for the session.
     */
    public void updateValuesFromAggregateData(AggregateData inputAggregate) {

        if(aggregateAtStart == null) {
            aggregateAtStart = inputAggregate;
        }

        // If the current seconds do not pass the starting seconds, as on the very first call, the
        // averages below are 0: avgBetweenAvgSample has no span to divide by.
        int startingWorkoutSeconds = aggregateAtStart.calculateWorkoutSeconds();
        int currentWorkoutSeconds = inputAggregate.calculateWorkoutSeconds();

        // Session averages are derived from the totals at the start and now; totals are the difference between them.

        calculatedAggregate.setPowerAvg((int) avgBetweenAvgSample(aggregateAtStart.getPowerAvg(), inputAggregate.getPowerAvg(), startingWorkoutSeconds, currentWorkoutSeconds));
        calculatedAggregate.setPowerToHrAvg(avgBetweenAvgSample(aggregateAtStart.getPowerToHrAvg(), inputAggregate.getPowerToHrAvg(), startingWorkoutSeconds, currentWorkoutSeconds));
        calculatedAggregate.setPowerToWeightAvg(avgBetweenAvgSample(aggregateAtStart.getPowerToWeightAvg(), inputAggregate.getPowerToWeightAvg(), startingWorkoutSeconds, currentWorkoutSeconds));
        calculatedAggregate.setCadenceAvg((int) avgBetweenAvgSample(aggregateAtStart.getCadenceAvg(), inputAggregate.getCadenceAvg(), startingWorkoutSeconds, currentWorkoutSeconds));
        calculatedAggregate.setSpeedAvg(avgBetweenAvgSample(aggregateAtStart.getSpeedAvg(), inputAggregate.getSpeedAvg(), startingWorkoutSeconds, currentWorkoutSeconds));
        calculatedAggregate.setHrAvg((int) avgBetweenAvgSample(aggregateAtStart.getHrAvg(), inputAggregate.getHrAvg(), startingWorkoutSeconds, currentWorkoutSeconds));

        // Calories and distance are plain differences, not clamped like the per-zone values, so
        // they can go negative if the input counters restart.
        calculatedAggregate.setCalories(inputAggregate.getCalories() - aggregateAtStart.getCalories());
        calculatedAggregate.setDistance(inputAggregate.getDistance() - aggregateAtStart.getDistance());

        // Per-zone values accumulated since the start of the session
        calculatedAggregate.setTimeInZone(0, Math.max(0, inputAggregate.getTimeInZone(0) - aggregateAtStart.getTimeInZone(0)));
        calculatedAggregate.setTimeInZone(1, Math.max(0, inputAggregate.getTimeInZone(1) - aggregateAtStart.getTimeInZone(1)));
        calculatedAggregate.setTimeInZone(2, Math.max(0, inputAggregate.getTimeInZone(2) - aggregateAtStart.getTimeInZone(2)));
        calculatedAggregate.setTimeInZone(3, Math.max(0, inputAggregate.getTimeInZone(3) - aggregateAtStart.getTimeInZone(3)));
        calculatedAggregate.setTimeInZone(4, Math.max(0, inputAggregate.getTimeInZone(4) - aggregateAtStart.getTimeInZone(4)));

        calculatedAggregate.setCaloriesInZone(0, Math.max(0, inputAggregate.getCaloriesInZone(0) - aggregateAtStart.getCaloriesInZone(0)));
        calculatedAggregate.setCaloriesInZone(1, Math.max(0, inputAggregate.getCaloriesInZone(1) - aggregateAtStart.getCaloriesInZone(1)));
        calculatedAggregate.setCaloriesInZone(2, Math.max(0, inputAggregate.getCaloriesInZone(2) - aggregateAtStart.getCaloriesInZone(2)));
        calculatedAggregate.setCaloriesInZone(3, Math.max(0, inputAggregate.getCaloriesInZone(3) - aggregateAtStart.getCaloriesInZone(3)));
        calculatedAggregate.setCaloriesInZone(4, Math.max(0, inputAggregate.getCaloriesInZone(4) - aggregateAtStart.getCaloriesInZone(4)));

        calculatedAggregate.setDistanceInZone(0, Math.max(0, inputAggregate.getDistanceInZone(0) - aggregateAtStart.getDistanceInZone(0)));
        calculatedAggregate.setDistanceInZone(1, Math.max(0, inputAggregate.getDistanceInZone(1) - aggregateAtStart.getDistanceInZone(1)));
        calculatedAggregate.setDistanceInZone(2, Math.max(0, inputAggregate.getDistanceInZone(2) - aggregateAtStart.getDistanceInZone(2)));
        calculatedAggregate.setDistanceInZone(3, Math.max(0, inputAggregate.getDistanceInZone(3) - aggregateAtStart.getDistanceInZone(3)));
        calculatedAggregate.setDistanceInZone(4, Math.max(0, inputAggregate.getDistanceInZone(4) - aggregateAtStart.getDistanceInZone(4)));

        // Assumes calculateWorkoutSeconds() on the computed aggregate reflects the session span.
        // When it is below 1, the zone percentages keep their previous values.
        float totalSessionSeconds = calculatedAggregate.calculateWorkoutSeconds();

        if(totalSessionSeconds < 1.0) {
            // disallow dividing by 0 or going sub-second
        } else {
            calculatedAggregate.setPercentInZone(0, (int) ((calculatedAggregate.getTimeInZone(0) * 100.0f) / totalSessionSeconds));
            calculatedAggregate.setPercentInZone(1, (int) ((calculatedAggregate.getTimeInZone(1) * 100.0f) / totalSessionSeconds));
            calculatedAggregate.setPercentInZone(2, (int) ((calculatedAggregate.getTimeInZone(2) * 100.0f) / totalSessionSeconds));
            calculatedAggregate.setPercentInZone(3, (int) ((calculatedAggregate.getTimeInZone(3) * 100.0f) / totalSessionSeconds));
            calculatedAggregate.setPercentInZone(4, (int) ((calculatedAggregate.getTimeInZone(4) * 100.0f) / totalSessionSeconds));
        }

        // New max
        if(inputAggregate.getPowerMax() > aggregateAtStart.getPowerMax()) {
            if(inputAggregate.getPowerMax() > calculatedAggregate.getPowerMax()) {
                calculatedAggregate.setPowerMax(inputAggregate.getPowerMax());
            }
        }

        if(inputAggregate.getCadenceMax() > aggregateAtStart.getCadenceMax()) {
            if(inputAggregate.getCadenceMax() > calculatedAggregate.getCadenceMax()) {
                calculatedAggregate.setCadenceMax(inputAggregate.getCadenceMax());
            }
        }

        if(inputAggregate.getHrMax() > aggregateAtStart.getHrMax()) {
            if(inputAggregate.getHrMax() > calculatedAggregate.getHrMax()) {
                calculatedAggregate.setHrMax(inputAggregate.getHrMax());
            }
        }

        if(inputAggregate.getSpeedMax() > aggregateAtStart.getSpeedMax()) {
            if(inputAggregate.getSpeedMax() > calculatedAggregate.getSpeedMax()) {
                calculatedAggregate.setSpeedMax(inputAggregate.getSpeedMax());
            }
        }
    }

    // PowerTest Data ----------------------------------------------------------------------

    public void updateValuesFromPowerTestStreamData(PowerTestStreamData input) {
        lastPowerTestStreamData = input;
    }

    public void updateValuesFromPowerTestData(PowerTestData input) {
        lastPowerTestData = input;
    }

    // Return the session's most recent PowerTestStreamData, whether or not that's new enough to use
    public PowerTestStreamData getLastPowerTestStreamData() {
        return lastPowerTestStreamData;
    }

    // Return the session's most recent PowerTestData, whether or not that's new enough to use
    public PowerTestData getLastPowerTestData() {
        return lastPowerTestData;
    }

    // Pedalling Data ----------------------------------------------------------------------

    public void updateValuesFromPedallingData(ICGPedallingData input) {
        lastPedallingData = input;
    }

    public ICGPedallingData getLastPedallingData() {
        return lastPedallingData;
    }


    // Calculate the average over the span between two average samples
    public float avgBetweenAvgSample(float startAvg, float endingAvg, int startSeconds, int endingSeconds) {
        // Get the start total
        float firstPointTotal = startAvg * startSeconds;

        // Get the ending total
        float secondPointTotal = endingAvg * endingSeconds;

        // Perform average from totals; with no time past the start there is no average yet
        if (endingSeconds <= startSeconds) {
            return 0;
        }
        return (secondPointTotal - firstPointTotal) / (endingSeconds - startSeconds);
    }


    // Per-interval averages of readings, newest first, keeping at most 64 intervals.
    private class SummarizedReadingHistory {

        int intervalSpan; // how long is an interval? (end is exclusive: 0s-9s for a 10s interval)

        int currentIntervalReadingCount;

        float currentIntervalReadingSum;

        ArrayList<Float> intervalAverages; // Array averages. intervalAverages.get(0) is the most recent average.

        int firstReadingSeconds;

        // Use this timestamp to see if a new interval has started or not
        int lastReadingSeconds;

        public SummarizedReadingHistory(int intervalSpan) {
            resetWithReadingInterval(intervalSpan);
        }

        public void resetWithReadingInterval(int intervalSpan) {
            this.intervalSpan = intervalSpan;
            currentIntervalReadingCount = 0;
            currentIntervalReadingSum = 0;
            intervalAverages = new ArrayList<>();
            firstReadingSeconds = -1;
        }

        public void addReading(float reading, int seconds) {

            // First reading since the reset: remember its time and start the first interval average
            if (firstReadingSeconds == -1) {
                firstReadingSeconds = seconds;
                lastReadingSeconds = seconds;
                // Adds a placeholder average of 0 for the first interval. The branch below then
                // replaces it with the first reading, because that reading falls in the same
                // interval as lastReadingSeconds.
                intervalAverages.add(0f);
            }

            // Three rules for how to handle a reading based on its timestamp
            // 1: a reading arrives BEFORE the most recent reading
            //      We cannot know which interval it belongs to, so we throw this single value away
            //      and wait for a new reading.
            // 2: a reading arrives that is within the time limits of the existing interval
            //      We add to the current count, and add to the total for an updated rolling average
            // 3: a reading arrives that is NOT within the time limits of the existing interval
            //      We change the current count and sum to just count the single reading
            //      and create a new rolling average
            // Reading 1 seconds is part of interval 0 for a 10s interval (0-9s)
            // Reading 9 seconds is part of interval 0 for a 10s interval (0-9s)
            // Reading 10 seconds is part of interval 1 for a 10s interval (10-19s)

            // Is the input reading out of order? If so, do not account for it.
            if(seconds < lastReadingSeconds) {
                Log.w("BikeData", "Warning: got out of order reading which will cause the summarized reading history to be innaccurate.");
                return;
            }

            // intervalSpan must be non-zero, otherwise this throws ArithmeticException. Intervals
            // with no readings get no entry, so a gap of several intervals shows as one step in
            // the list.
            int lastReadingInterval = (lastReadingSeconds/intervalSpan);
            int newReadingInterval = seconds/intervalSpan;

            // Did this start a new interval?
            if(newReadingInterval > lastReadingInterval) {

                // New interval started
                currentIntervalReadingCount = 1;
                currentIntervalReadingSum = reading;

                // Create a list entry for the average of the new interval
                intervalAverages.add(0, currentIntervalReadingSum/currentIntervalReadingCount);

            } else {

                // The reading is part of the current interval
                currentIntervalReadingCount++;
                currentIntervalReadingSum += reading;

                // Average is (running sum)/(running count)
                intervalAverages.set(0, (currentIntervalReadingSum/currentIntervalReadingCount));
            }

            // Never store more than our maximum number of data points
            if(intervalAverages.size() > 64) {
                // The list grows by one entry at a time, so removing index 64 once keeps it at no
                // more than 64 entries, dropping the oldest.
                intervalAverages.remove(64);
            }

            // Remember the last seconds value for checking out of order inputs later.
            lastReadingSeconds = seconds;
        }

        /**
         * Returns the live list. Callers see it grow at index 0, and a reset replaces it with a
         * new list.
         */
        public AbstractList<Float> history() {
            return intervalAverages;
        }

    }
}
