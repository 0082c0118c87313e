package org.nordemex;

/**
 * A metrics event in memory: its URL-encoded JSON and the next event in the list.
 */
class MetricsEvent {
	String data;
	MetricsEvent next;
}
