/*
 * Declares the single player type, STREAM, that the settings report.
 */
package com.mivorio.dev455392.app604548;

/** How the audio screens play their tracks; only streaming exists. */
public enum PlayerType {
	STREAM
}
