/*
 * Turns one Android view and its hosting activity into a JSON event string for the activity
 * tracker. Each subclass sets mElementTag in its constructor and implements performAction by
 * calling getTrackInfo, filling in the action and any text, and passing the serialized result to
 * trackAction. The item number and parent activity are set afterwards and only affect the fallback
 * id and the parent block.
 */
package com.sysabex.sdk.factory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.sysabex.sdk.model.ApiFields;
import com.sysabex.sdk.utility.ActivityTracker;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/***
 * Base view to track user action on View with auto parsing.
 */

public abstract class AbstractViewReader<T extends View> {
    protected static final String TAG = "SYSABEX";
    protected static final String SEPARATOR = ":";

    /**
     * Suffix of the fallback id for views without a resource entry name, so unnamed buttons
     * numbered 1 and 2 get the ids "button1" and "button2".
     */
    protected int mItemNumber;
    protected T mView;

    protected Activity mParent;
    protected String mElementTag;

    protected AbstractViewReader(){

    }

    public void setItemNumber(int itemNumber) {
        mItemNumber = itemNumber;
    }

    public void setParent(Activity parent) {
        mParent = parent;
    }

    public AbstractViewReader(T view) {
        mView = view;
    }

    public abstract void performAction(String action);

    protected class EventTrackParent {
        protected String mType;
        protected String mTitle;
        protected String mId;

        /**
         * JSONObject.put drops keys whose value is null, so mId, which getTrackInfo never sets,
         * does not appear, and neither does a missing title.
         */
        protected JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                object.put(ApiFields.TYPE, mType);
                object.put(ApiFields.TITLE, mTitle);
                object.put(ApiFields.ID, mId);
            } catch (Exception e) { e.printStackTrace();}
            return object;
        }
    }

    protected class EventTrackInfo {
        protected String mAction;
        protected String mId;
        protected String mText;
        protected String mElement;

        protected EventTrackParent mParent;

        /**
         * Returns an empty string if building the JSON fails.
         */
        protected String serialize() {
            String jsonString = "";
            try {
                JSONObject object = new JSONObject();
                object.put(ApiFields.ACTION, mAction);
                if(!TextUtils.isEmpty(mId)) {
                    object.put(ApiFields.ID, mId);
                }

                object.put(ApiFields.TEXT, mText);
                object.put(ApiFields.ELEMENT, mElement);

                //noinspection ConstantConditions
                if(mParent != null) {
                    object.put(ApiFields.PARENT, mParent.serialize());
                }

                jsonString = object.toString();
            }catch (Exception e) { e.printStackTrace();}


            return jsonString;
        }
    }


    /**
     * Here mParent is the outer Activity field, not the EventTrackParent field of the same name.
     * For a Button the element is "button:Button".
     */
    protected EventTrackInfo getTrackInfo() {
        EventTrackInfo ti = new EventTrackInfo();
        ti.mElement = mElementTag+SEPARATOR+mView.getClass().getSimpleName();

        String resourceName = getResourceName();
        ti.mId = TextUtils.isEmpty(resourceName) ? mElementTag + mItemNumber : resourceName;

        if(mParent != null) {
            EventTrackParent parent = new EventTrackParent();
            parent.mType = mParent.getClass().getSimpleName();
            if(mParent.getTitle() != null) {
                parent.mTitle = mParent.getTitle().toString();
            }

            ti.mParent = parent;
        }

        return ti;
    }

    protected void trackAction(String action) {
        Log.i(TAG, action);
        ActivityTracker.getInstance().track(action);
    }

    /**
     * A view with no id makes the lookup throw; the exception is caught and an empty name is
     * returned, which selects the numbered fallback id.
     */
    protected String getResourceName() {
        String value = "";

        try {
            value = mView.getResources().getResourceEntryName(mView.getId());
        }catch (Exception e){ e.printStackTrace(); }

        return value;
    }

    /**
     * Scales the longer side to 100 pixels and keeps the aspect ratio, so 400x200 becomes 100x50
     * and a square becomes 100x100. A zero width or height throws in the division and yields an
     * empty string.
     */
    protected String bitmapToBase64(Bitmap bitmap) {
        String imageAsBase64 = "";

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            int reducedWidth = 100;
            int reducedHeight = 100;

            if(bitmap.getWidth() > bitmap.getHeight()) {
                reducedHeight = (bitmap.getHeight()*reducedWidth)/bitmap.getWidth();
            } else {
                reducedWidth = (bitmap.getWidth()*reducedHeight)/bitmap.getHeight();
            }

            Bitmap reducedSizeBitmap = Bitmap.createScaledBitmap(bitmap, reducedWidth, reducedHeight, false);
            reducedSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            imageAsBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) { e.printStackTrace();}

        return imageAsBase64;
    }
}
