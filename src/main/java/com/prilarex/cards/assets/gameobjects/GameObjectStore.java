package com.prilarex.cards.assets.gameobjects;

import com.prilarex.cards.rest.api.AssetDTO;

import java.util.Properties;

/**
 * Retrieves game objects that are used for particular game operations, but aren't necessarily
 * deck card representations. Many different types of object may be returned and the types will
 * depend on the content which is loaded and the implementation of the store.
 */
public interface GameObjectStore {
    /**
     * Retrieves a game object representing the gameObjectName given.
     * The return type is typically an image, but may in theory be absolutely any type, depending
     * on what is applicable.
     * @param gameObjectName the name of the game object.
     * @return an image of the object, if available, or null if cannot be found.
     */
    AssetDTO getGameObject(String gameObjectName);

    /**
     * Retrieves property meta data for the game object given by gameObjectName.
     * If the object cannot be found, this method should return null.
     * @param gameObjectName the name of the game object.
     * @return the properties of the image.
     */
    Properties getGameObjectProperties(String gameObjectName);
}
