/*
 * Names the two default play modes. The preference stores the constant's name, so renaming a
 * constant loses the values already stored.
 */
package com.mivorio.dev622020.app682037;

/**
 * How tracks are played by default (preference DEFAULT_PLAY_MODE, stored by name):
 * STREAM plays straight from the network, CACHE downloads to the audio cache and plays the
 * local copy.
 */
public enum PlayerType
{
	STREAM,
	CACHE
}
