/*
 * Keeps local workout records in step with the billing service and the server. updateDataWorkout
 * first refreshes each regular workout's price, purchased flag and downloadState from an inventory
 * query done in batches. It then replays stored tracking records for the logged-in user as delete
 * or save requests on a background Volley queue. Each replayed request gets a
 * WorkoutRequestListener that keeps the tracking record when the request fails and deletes it once
 * the server reports success.
 */
package com.talterix.common;

import android.util.Log;

import com.android.vending.billing.entity.IabException;
import com.android.vending.billing.entity.Inventory;
import com.android.vending.billing.entity.SkuDetails;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.FlashApp;
import com.talterix.entity.Account;
import com.talterix.entity.TrackingEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.DeleteWorkoutRequest;
import com.talterix.volley.request.SaveWorkoutRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOutController {

    /**
     * Created lazily on the first getInstance call and reused after that; the private constructor
     * leaves getInstance as the only way to get one.
     */
    private static WorkOutController instance;

    private WorkOutController() {
        ;
    }

    public static WorkOutController getInstance() {
        if (instance == null) {
            instance = new WorkOutController();
        }
        return instance;
    }

    /**
     * Purchase status is refreshed before failed actions are replayed, so a save replayed here
     * serializes a workout that already carries the refreshed purchase fields.
     */
    public void updateDataWorkout() {
        updatePurchasedStatus();
        reCommitFailedAction();
    }

    /**
     * Nothing runs without a stored login; accountId stays empty when no stored account matches
     * the user's email.
     */
    private static void reCommitFailedAction() {
        if (UserEnv.getUserLogin(FlashApp.getContext()) != null) {
            Account currentUser = DataController.getInstance().getAccountByEmail(UserEnv.getUserEmail(FlashApp.getContext()));
            String accountId = "";
            if (currentUser != null) {
                accountId = currentUser.getEmail();
            }
            List<TrackingEntity> tracks = DataController.getInstance().getAllTracking(accountId);
            for (TrackingEntity entity : tracks) {
                // Only workout records with a delete or save action produce a request; every other
                // record is left in storage as it is.
                switch (entity.objectType) {
                    case TrackingEntity.OBJECT_TYPE_WORKOUT:
                        switch (entity.actionType) {
                            case TrackingEntity.ACTION_TYPE_DELETE_WORKOUT:
                                // One object serves as both the success and the error callback, so
                                // the outcome for this tracking record is handled in one place.
                                WorkoutRequestListener deleteListener = new WorkoutRequestListener(entity);
                                DeleteWorkoutRequest deleteWorkout = new DeleteWorkoutRequest(FlashApp.getContext(), entity.objectId);
                                RequestManager.queue().useBackgroundQueue()
                                        .addRequest(deleteWorkout, deleteListener, deleteListener)
                                        .start();
                                break;
                            case TrackingEntity.ACTION_TYPE_SAVE_WORKOUT:
                                WorkoutRequestListener upsertListener = new WorkoutRequestListener(entity);
                                // The workout is read from local storage at replay time and
                                // serialized as CSV through a one-element list, so the server gets
                                // its current state rather than its state when the action first
                                // failed.
                                List<WorkOutEntity> entities = new ArrayList<WorkOutEntity>();
                                entities.add(DataController.getInstance().getWorkOut(entity.objectId));
                                String data = WorkoutCSVParser.writeToString(entities);
                                SaveWorkoutRequest upsertWorkout = new SaveWorkoutRequest(FlashApp.getContext(), entity.objectId, data);
                                RequestManager.queue().useBackgroundQueue()
                                        .addRequest(upsertWorkout, upsertListener, upsertListener)
                                        .start();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inventory is queried in batches of ten workout ids; the last batch may be shorter.
     */
    private static void updatePurchasedStatus() {
        List<WorkOutEntity> workOutEntities = DataController.getInstance().getSimpleRegularWorkoutList();
        List<String> workoutIds = new ArrayList<String>();
        // Example with 23 workouts: the query runs at i=9 with 10 ids, at i=19 with 10 ids and at
        // i=22 with 3 ids; an empty list never queries.
        for (int i = 0; i < workOutEntities.size(); i++) {
            workoutIds.add(workOutEntities.get(i).workoutId);
            if (workoutIds.size() == 10 || i == workOutEntities.size() - 1) {
                try {
                    Inventory inventory = InAppBillingController.getInstace().queryInventory(workoutIds);
                    Log.w("PurchaseFail", "Inventory null: " + (inventory == null));
                    if (inventory != null) {
                        // The whole list is scanned on every batch, but ids outside the current
                        // batch are skipped, so each entity is updated only in the pass for its
                        // own batch.
                        for (WorkOutEntity entity1 : workOutEntities) {
                            if (!workoutIds.contains(entity1.workoutId)) {
                                continue;
                            }
                            SkuDetails details = inventory.getSkuDetails(entity1.workoutId);
                            // purchased is reset to 0 before the checks; without SKU details the
                            // price and downloadState are left unchanged, but the entity is still
                            // saved.
                            entity1.purchased = 0;
                            if (details != null) {
                                entity1.price = details.getPrice();
                                if (inventory.hasPurchase(entity1.workoutId)) {
                                    entity1.purchased = 1;
                                    // downloadState 4 is the value WorkOutDownloader writes when a
                                    // download finishes, and it is kept here; otherwise a
                                    // purchased workout gets 2, the value the downloader writes on
                                    // cancel.
                                    if (entity1.downloadState != 4) {
                                        entity1.downloadState = 2;
                                    }
                                } else {
                                    entity1.downloadState = 1;
                                }
                            }
                            DataController.getInstance().saveSimpleWorkout(entity1);
                        }
                    }
                } catch (IabException e) {
                    Log.w("PurchaseFail", "We had an error");
                    e.printStackTrace();
                } catch (IllegalStateException e) {

                }
                workoutIds = new ArrayList<String>();
            }
        }
    }

    /**
     * Decides from the server reply whether the tracking record stays for the next replay or is
     * removed.
     */
    public static class WorkoutRequestListener implements Response.Listener<String>, Response.ErrorListener {
        private TrackingEntity trackingEntity;

        public WorkoutRequestListener(TrackingEntity trackingEntity) {
            this.trackingEntity = trackingEntity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network or HTTP failures save the record again, so the next updateDataWorkout
            // retries it.
            DataController.getInstance().saveTracking(trackingEntity);
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject object = new JSONObject(response);
                String status = object.getString("status");
                // "error" keeps the record and "success" deletes it by objectId; any other status,
                // a missing "status" key or a body that is not JSON leaves storage unchanged.
                if (status.equals("error")) {
                    DataController.getInstance().saveTracking(trackingEntity);
                } else if (status.equals("success")) {
                    DataController.getInstance().deleteTracking(trackingEntity.objectId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
