/*
 * Two locking modes, each tied to an integer code; parse turns a code back into a mode and value
 * returns it.
 */
package com.sysabex.common.models;

public enum LockingMode {
    LockingModeDisableSysabexIfBuildNotExist(1),
    LockingModeLockAppIfBuildNotExist(2);

    /**
     * Codes 1 and 2 must stay distinct, since parse keeps the last constant whose code matches.
     */
    private int mValue;
    
    private LockingMode(int value){
        mValue = value;
    }
    
    /**
     * An unknown value falls back to LockingModeDisableSysabexIfBuildNotExist; for example,
     * parse(7) returns it.
     */
    public static LockingMode parse(int value){
        LockingMode mode = LockingModeDisableSysabexIfBuildNotExist;
        
        for(LockingMode item : LockingMode.values()){
            if(item.value() == value){
                mode = item;
            }
        }
        
        return mode;
    }
    
    public int value(){
        return mValue;
    }
}
