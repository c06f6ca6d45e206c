/*
 * Records every setText string and changePCMMState flag in call order, in synchronized Vector
 * lists that the tests read after the search returns.
 */
package com.zalvadex.serial;

import com.zalvadex.serialcommon.ISerialControl;

import java.util.List;
import java.util.Vector;

/**
 * The caller's callback, recording what the search tells it.
 */
class RecordingControl implements ISerialControl {

	final List<String> texts = new Vector<String>();
	final List<Boolean> states = new Vector<Boolean>();

	public void setText(String text) {
		texts.add(text);
	}

	public void changePCMMState(boolean isPCMMConnected) {
		states.add(isPCMMConnected);
	}
}
