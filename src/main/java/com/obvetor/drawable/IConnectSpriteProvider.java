package com.obvetor.drawable;

import com.talterix.ble.common.UserData;

/**
 * Used to provide the sprite resources for the {@link ConnectView}.
 */
public interface IConnectSpriteProvider {
    /**
     * Returns a drawable resource id; zero or less means no sprite, so the ring is drawn.
     */
    int connectSpriteForTraining(UserData.TrainingMode trainingMode, boolean forComplete, float zone);
}
