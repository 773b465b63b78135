/*
 * Holds a user-reported issue: tracker, priority, subject, description, an optional requirement
 * id, attachments and device state. serialize writes only tracker, priority, subject, description
 * and attachments, with literal keys rather than ApiField, so the requirement id, state and
 * attached flag never reach the JSON. isFull checks for a non-blank subject and description, clear
 * resets the editable fields for reuse, and copyFrom gives the copy its own attachment list.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements Serializable, IJsonSerializable{
	private static final long serialVersionUID = 1L;
	private Long _rid = null;
	private int _tracker;
	private int _priority;
	private String _subject;
	private String _description;
	/**
	 * Starts true and is left untouched by clear and copyFrom, so a copy always begins with true.
	 */
	private boolean mIsAttached = true;
	/**
	 * Stored by reference from the constructor or setAttachments; clear empties that same list,
	 * which affects any caller still holding it.
	 */
	private List<AttachmentPair> _attachments;
    private DeviceEnvironment mState;

	public Issue() {

	}

	public Issue(int tracker, int priority, String subject, String description) {
		_tracker = tracker;
		_priority = priority;
		_subject = subject;
		_description = description;
	}

	public Issue(int tracker, int priority, String subject, String description, List<AttachmentPair> attachments) {
		this(tracker, priority, subject, description);
		_attachments = attachments;
	}
	
	public DeviceEnvironment getState(){
    	return mState;
    }
	
    public boolean getIsAttached() {
        return mIsAttached;
    }

    public void setIsAttached(boolean isAttached) {
        this.mIsAttached = isAttached;
    }

    public void setState(DeviceEnvironment state) {
    	mState = state;	
    }
    
	public void setRequirementId(Long rid){
		_rid = rid;
	}
	
	public void setTracker(int tracker) {
		_tracker = tracker;		
	}

	public void setPriority(int priority) {
		_priority = priority;		
	}	
	
	public void setSubject(String subject) {
		_subject = subject;		
	}
	
	public void setDescription(String description) {
		_description = description;		
	}
	
	public void setAttachments(List<AttachmentPair> attachments) {
		_attachments = attachments;		
	}
	
	public int getIssueTypeId(){
		return _tracker;	
	}
	
	public int getPriority() {
		return _priority;		
	}	
	
	public String getSummary() {
		return _subject;		
	}

	public Long getRequirementId(){
		return _rid;
	}

	public boolean isSummaryEmpty(){
		return TextUtils.isEmpty(getSummary());
	}
	
	public String getDescription(){
		return _description;		
	}	

	public boolean isDescriptionEmpty(){
		return TextUtils.isEmpty(getDescription());		
	}	
	
	public List<AttachmentPair> getAttachments(){
		return _attachments;		
	}	
	
	public boolean isAttachmentsEmpty(){
		return _attachments == null ? true: _attachments.isEmpty();		
	}
	
	/**
	 * Requires both strings to be non-null and to contain something besides whitespace; for
	 * example a subject of "  " makes it false because trim leaves it empty.
	 */
	public boolean isFull(){
		return _subject != null && _description != null && !TextUtils.isEmpty(_subject) && !TextUtils.isEmpty(_subject.trim()) && !TextUtils.isEmpty(_description) && !TextUtils.isEmpty(_description.trim());		
	}
	
	/**
	 * Sets subject and description to empty strings rather than null, so isFull turns false; state
	 * and the attached flag are kept.
	 */
	public void clear() {
		if(_attachments != null){
			_attachments.clear();			
		}
		
		_subject = "";
		_description = "";
		_rid = null;
		_tracker = 0;
		_priority = 0;
	}
	
	@Override
	public JSONObject serialize() {
		JSONObject json = new JSONObject();

		try {
			json.put("tracker", _tracker);
	        json.put("priority", _priority);
	        
	        json.put("subject", _subject);
	        json.put("description", _description);
			
	        // Without attachments the "attachments" key is left out entirely rather than written
	        // as an empty array.
	        if(_attachments == null || _attachments.size() == 0)
	        	return json;
			
			JSONArray attachments = new JSONArray();
	        for(int i = 0; i < _attachments.size(); i++){    	
	        	JSONObject attachment = new JSONObject();
	        	attachment.put("file", _attachments.get(i).getContent());
	        	attachment.put("name", _attachments.get(i).getName());
				attachments.put(attachment);
	        }
	        
	        json.put("attachments", attachments);        
		} catch (JSONException e) {
			// A failure part way is printed and the object built so far is returned, possibly
			// without attachments.
			e.printStackTrace();
		}

        
        return json;
	}

	/**
	 * A null source yields a blank issue; the new list holds the same AttachmentPair objects, so
	 * clearing the copy leaves the source list intact. State and the attached flag are not copied.
	 */
	public static Issue copyFrom(Issue issue) {
		Issue copy = new Issue();

		if(issue != null){
			if(issue._attachments!= null){
				copy._attachments = new ArrayList<AttachmentPair>();
				copy._attachments.addAll(issue._attachments);
			}

			copy._description = issue._description;
			copy._priority = issue._priority;
			copy._rid = issue._rid;
			copy._subject = issue._subject;
			copy._tracker = issue._tracker;
		}

		return copy;
	}
}
