package com.belsadex.xactcomms;

import android.support.annotation.NonNull;

import java.util.Comparator;
import java.util.Locale;

/**
 * Holds per-frequency statistics and ranks them: natural order puts more successes first and
 * breaks ties by lower good5Pos, while ClampTimeComparitor orders by earlyNoise alone.
 */
class Frequency implements Comparable<Frequency> {

	public short frequency;
	int successes;
	final int good5Pos;
	int earlyNoise;
	int	timeOfFlight;

	public Frequency (short freq) {
	
		this.frequency = freq;
		this.successes = 0;
		// A frequency without a position gets 99, so in a success tie it sorts after frequencies
		// with a lower position.
		this.good5Pos = 99;
		this.earlyNoise = 0;
	}
	
	public Frequency (short freq, int position) {
		
		this.frequency = freq;
		this.successes = 0;
		this.good5Pos = position;
		this.earlyNoise = 0;
	}
	
	/**
	 * E.g. 3 successes against 2 returns -1, so this sorts first; with equal successes, positions
	 * 1 against 4 also return -1.
	 */
	@Override
	public int compareTo (@NonNull Frequency another) {
		// higher count first for average, lower position first for tie-breaker
		if ((this.successes < another.successes) ||
		    ((this.successes == another.successes) && (this.good5Pos > another.good5Pos)))
			return 1;

		if ((this.successes == another.successes) && (this.good5Pos == another.good5Pos))
			return 0;
		
		if ((this.successes == another.successes) && (this.good5Pos < another.good5Pos))
			return -1;

		return -1;
	}
	
	String descrip () {
		return (String.format (Locale.ENGLISH, "Frequency: %d kHz\t\tG5 Pos: %d\t\tSuccesses: %d\t\tEarly Noise: %d",
				frequency, good5Pos, successes, earlyNoise));
	}
	
	/**
	 * Ascending by earlyNoise only; successes and good5Pos are ignored.
	 */
	static class ClampTimeComparitor implements Comparator<Frequency> {

		@Override
		public int compare(Frequency leftFrequency, Frequency rightFrequency) {
			// Smaller (the quicker) time earlier in sorting, larger later.
			return leftFrequency.earlyNoise < rightFrequency.earlyNoise ? -1 : leftFrequency.earlyNoise == rightFrequency.earlyNoise ? 0 : 1;
		}
	}

}
