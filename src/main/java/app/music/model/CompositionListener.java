/*
 * Callback contract for composition progress: each instrument added, then completion or
 * cancellation.
 */
package app.music.model;

public interface CompositionListener {
	public void onInstrumentAdded(String datetime, int order, boolean lastInstrument);
	public void onCompositionDone(Composition composition, boolean cancelled);
}
