package com.zenreVex.djsholawatremix;

/**
 * How remote tracks are played: STREAM plays them from their address as they arrive.
 */
public enum PlayerType {
	STREAM
}
