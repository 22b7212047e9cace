package com.velraria.media.intface;

/**
 * A notification passed from an Observable to its Observers; its text is the event itself.
 */
public class Event {

	private final String event;

	public Event(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}
}
