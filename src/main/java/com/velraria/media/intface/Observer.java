package com.velraria.media.intface;

/**
 * Receives the events of an Observable it is registered with.
 */
public interface Observer {
	void update(Event event);
}
