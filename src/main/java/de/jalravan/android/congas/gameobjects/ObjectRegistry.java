package de.jalravan.android.congas.gameobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The game objects of one screen. Callers lock on the list from getGameObjects(), so it is the
 * same list for the registry's whole life.
 */
public class ObjectRegistry {
	private final List<GameObject> gameObjects = new ArrayList<GameObject>();
	
	public void addGameObject(GameObject gameObject) {
		gameObjects.add(gameObject);
	}
	
	public List<GameObject> getGameObjects() {
		return gameObjects;
	}
	
	/**
	 * A copy of the objects ordered by z buffer, lowest first. The sort is stable, so objects of
	 * equal z stay in the order they were added.
	 */
	public List<GameObject> getZBufferedObjects() {
		List<GameObject> sorted = new ArrayList<GameObject>(gameObjects);
		Collections.sort(sorted, new Comparator<GameObject>() {
			@Override
			public int compare(GameObject a, GameObject b) {
				return Integer.compare(a.getZBuffer(), b.getZBuffer());
			}
		});
		
		return sorted;
	}
}
