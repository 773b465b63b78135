/*
 * Bundles per-package settings: the issue being edited, attachment paths, app and library info,
 * activation and locking modes, the app directory and two flags. The constructor gives each field
 * a default: an empty directory, offline mode on, ignored on, Slider activation, the disable
 * locking mode, an empty issue and an empty attachment list.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PackageInfo implements Serializable {	
    private Issue mCurrentIssue;
    private boolean mIsIgnored;
    private boolean mOfflineModeEnabled;
    
    private ArrayList<String> mAttachments;
    private AppInfo mAppInfo;
    private LibraryInfo mLibInfo;    
    private ActivationMode mActivationMode;
    private LockingMode mLockingMode;
    private String mAppDir;
    
    public PackageInfo() {

    	mAppDir = "";    	
    	mOfflineModeEnabled = true;    	
        mIsIgnored = true;
        // Takes the shared instances from AppInfo and LibraryInfo rather than building new ones.
        mAppInfo = AppInfo.getInstance();
        mLibInfo = LibraryInfo.getInstance();
        mActivationMode = ActivationMode.Slider;
        mLockingMode = LockingMode.LockingModeDisableSysabexIfBuildNotExist;
        mCurrentIssue = new Issue();
        mAttachments = new ArrayList<String>();
    }
    
    public Issue getCurrentIssue() {
        return mCurrentIssue;
    }
    
    
    public void setCurrentIssue(Issue issue) {
        mCurrentIssue = issue; 
    }
    
    public String getAppDir() {
        return mAppDir;
    }
    
    public void setAppDir(String appDir) {
        mAppDir = appDir; 
    }    
	
    public boolean getOfflineModeEnabled() {
        return mOfflineModeEnabled;
    }    
    
	public void setOfflineModeEnabled(boolean enabled){
		mOfflineModeEnabled = enabled;
	}    
	
    /**
     * Copies the given items into the held list instead of keeping the caller's list; passing null
     * makes addAll throw a NullPointerException.
     */
    public void setAttachments(List<String> attachments) {
        if(mAttachments == null) {
            mAttachments = new ArrayList<String>();
        }
        
        mAttachments.clear();        
        mAttachments.addAll(attachments);
    }

    /**
     * Returns the held list itself, so changes made by the caller show up here.
     */
    public ArrayList<String> getAttachments() {
        return mAttachments;
    }    

    public boolean getIsIgnored() {
        return mIsIgnored;
    }

    public void setIsIgnored(boolean ignored) {
        mIsIgnored = ignored; 
    }
    
    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppInfo info) {
        mAppInfo = info; 
    }


    public LibraryInfo getLibraryInfo() {
        return mLibInfo;
    }
    
    public void setLibInfo(LibraryInfo info) {
        mLibInfo = info; 
    }    
    
    public ActivationMode getActivationMode() {
        return mActivationMode;
    }

    public void setActivationMode(ActivationMode mode) {
        mActivationMode = mode; 
    } 
    
    public LockingMode getLockingMode() {
        return mLockingMode;
    }
    
    public void setLockingMode(LockingMode mode) {
        mLockingMode = mode; 
    }
    
    /**
     * Needs both sides to have AppInfo and a non-empty version name, then compares package names
     * only; for example the same package at versions 1.0 and 2.0 counts as the same, while an
     * empty version on either side gives false.
     */
    public boolean isSamePackage(PackageInfo packageInfo){
    	if(packageInfo == null){
    		return false;
    	}

        return mAppInfo != null && packageInfo.mAppInfo != null && !TextUtils.isEmpty(mAppInfo.getVersionName())
                && !TextUtils.isEmpty(packageInfo.mAppInfo.getVersionName()) && mAppInfo.getPackageName().equals(packageInfo.mAppInfo.getPackageName());

    	
    }
    
}
