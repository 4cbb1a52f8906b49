/*
 * Collects the values gathered for one VAST ad: string lists, two maps keyed by event name, a list
 * of media files and a single click-through string. The constructor creates every collection
 * empty, so the add methods can append at once without null checks; clickThrough is the only field
 * left null until setClickThrough runs. The getters return the live collections, so a caller that
 * changes a returned list or map changes this object.
 */
package com.calrolin.bdarenaconnector.ghostover.vast.data;

import java.util.ArrayList;
import java.util.TreeMap;

public class BDArenaGhostOverVAST {
	
	// --------------------------------
    // Properties
    // --------------------------------
	
	private ArrayList<String> tags;
	private ArrayList<String> errors;
	private ArrayList<String> impressions;
	/**
	 * Maps each event name to every value added for it, in the order added; TreeMap iterates the
	 * event names in sorted order.
	 */
	private TreeMap<String,ArrayList<String>> trackingEvents;
	private String clickThrough;
	private ArrayList<String> clickTrackings;
	private ArrayList<BDArenaGhostOverVASTMediaFile> mediaFiles;
	/**
	 * Holds one action click per event name; adding again under the same name replaces the earlier
	 * entry.
	 */
	private TreeMap<String,BDArenaGhostOverVASTActionClick> extensionActionClicks;
	
	// --------------------------------
    // Getters & Setters
    // --------------------------------

	public BDArenaGhostOverVAST() {
		this.tags = new ArrayList<String>();
		this.errors = new ArrayList<String>();
		this.impressions = new ArrayList<String>();
		this.trackingEvents = new TreeMap<String,ArrayList<String>>();
		this.clickTrackings = new ArrayList<String>();
		this.mediaFiles = new ArrayList<BDArenaGhostOverVASTMediaFile>();
		this.extensionActionClicks = new TreeMap<String,BDArenaGhostOverVASTActionClick>();
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void addTag(String tag) {
		this.tags.add(tag);
	}

	public ArrayList<String> getErrors() {
		return errors;
	}

	public void addError(String error) {
		this.errors.add(error);
	}

	public ArrayList<String> getImpressions() {
		return impressions;
	}

	public void addImpression(String impression) {
		this.impressions.add(impression);
	}

	public TreeMap<String,ArrayList<String>> getTrackingEvents() {
		return trackingEvents;
	}

	/**
	 * Creates the list the first time an event name is seen, then appends, keeping duplicates:
	 * adding ("start", "a") and then ("start", "b") gives start -> [a, b]. A null event name
	 * throws NullPointerException, because the TreeMap uses natural ordering.
	 */
	public void addTrackingEvent(String event, String trackingEvent) {
		if (!this.trackingEvents.containsKey(event))
			this.trackingEvents.put(event, new ArrayList<String>());
		this.trackingEvents.get(event).add(trackingEvent);
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public void setClickThrough(String clickThrough) {
		this.clickThrough = clickThrough;
	}

	public ArrayList<String> getClickTrackings() {
		return clickTrackings;
	}

	public void addClickTracking(String clickTracking) {
		this.clickTrackings.add(clickTracking);
	}

	public ArrayList<BDArenaGhostOverVASTMediaFile> getMediaFiles() {
		return mediaFiles;
	}
	
	public void addMediaFile(BDArenaGhostOverVASTMediaFile mediaFile) {
		this.mediaFiles.add(mediaFile);
	}
	
	public TreeMap<String,BDArenaGhostOverVASTActionClick> getExtensionActionClicks() {
		return extensionActionClicks;
	}
	
	public void addExtensionActionClick(String event, BDArenaGhostOverVASTActionClick extensionActionClick) {
		this.extensionActionClicks.put(event, extensionActionClick);
	}
}
