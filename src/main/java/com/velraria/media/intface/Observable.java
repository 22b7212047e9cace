package com.velraria.media.intface;

/**
 * Keeps a list of Observers and hands each of them every event.
 */
public interface Observable {
	void registerObserver(Observer o);

	void removeObserver(Observer o);

	void notifyObservers(Event e);
}
