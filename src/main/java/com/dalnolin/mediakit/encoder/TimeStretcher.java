package com.dalnolin.mediakit.encoder;

import android.util.Log;

import java.io.PrintStream;

/**
 * TimeStretcher — tempo, rate, pitch and volume adjustment of interleaved 16-bit PCM.
 *
 * <p>Time-stretching algorithm for pitch/rate/tempo adjustment.
 *
 * <p>Usage flow:
 * <ol>
 *   <li>Create with sampleRate and channels</li>
 *   <li>Set tempo, rate, pitch, etc.</li>
 *   <li>Loop: putAndFlush → receiveSamples</li>
 *   <li>finish() to flush remaining</li>
 * </ol>
 */
public class TimeStretcher {

    // ========== Stream state ==========

    /** Input frames still to be copied unchanged after the last period skip or insert */
    public int skipRemaining;

    /** Number of frames held in the input buffer */
    public int inputLength;

    /** Sample rate in Hz */
    public int sampleRate;

    /** Number of channels: 1=mono, 2=stereo */
    public int channels;

    /** Set by every write; cleared once the output has been handed on to the encoder */
    public boolean outputPending = false;

    /** Set once the input has ended */
    public boolean inputEnded = false;

    // ========== Period search and buffers ==========

    /** Shortest pitch period searched, in frames */
    public int minLag;

    /** Longest pitch period searched, in frames */
    public int maxLag;

    /** Length of the analysis window: twice the longest period */
    public int overlapLength;

    /** Input buffer */
    public short[] inputBuffer;

    /** Input buffer capacity (in frames) */
    public int inputCapacity;

    /** Output buffer capacity (in frames) */
    public int outputCapacity;

    // ========== Algorithm parameters ==========

    /** Target tempo ratio */
    public float tempo;

    /** Output buffer */
    public short[] outputBuffer;

    /** Number of frames held in the output buffer */
    public int outputLength;

    /** Target rate ratio */
    public float rate;

    /** Mid buffer capacity (in frames) */
    public int midCapacity;

    /** Number of frames held in the mid buffer */
    public int midLength;

    // ========== Rate processing ==========

    /** When true, the rate is applied by applyTempo and does not scale the pitch */
    public boolean rateOnly;

    /** Volume multiplier (0.0 = mute, 1.0 = normal) */
    public float volume;

    /** Pitch ratio */
    public float pitch;

    /** When non-zero, high sample rates are not decimated for the period search */
    public int quickMode;

    /** Output frames waiting for rate or pitch processing */
    public short[] midBuffer;

    /** Channel-averaged, decimated frames used by the period search */
    public short[] averageBuffer;

    // ========== Resampling and period state ==========

    /** Position in the old sample rate while resampling */
    public int phaseNum;

    /** Position in the new sample rate while resampling */
    public int phaseDen;

	private final static boolean assertionsDisabled = true;
	private static short[] encodedStrings;

    static {
		// Shared by every decode call in this class; each call reads the half-open range [start,
		// end) of this array.
		encodedStrings = new short[]{6578, 6528, 6528, 6550, 6529, 6535, 6554, 6556, 6557, 6611, 6549, 6546, 6554, 6559,
				6550, 6551, 6601, 6611, 6557, 6550, 6532, 6561, 6546, 6535, 6550, 6563, 6556, 6528, 6554, 6535, 6554, 6556,
				6557, 6611, 6610, 6606, 6611, 6557, 6550, 6532, 6560, 6546, 6558, 6531, 6559, 6550, 6561, 6546, 6535, 6550,
				6649, 2225, 2213, 2228, 2233, 2239, 2288, 2210, 583, 578, 588, 595, 597, 594, 630, 591, 594, 581, 590,
				540, 518};
	}

    /** Period returned by the previous search */
    public int previousPeriod;

    /**
     * Minimum average difference found by the previous search
     */
    public int previousMinDiff;

	/**
	 * Creates a new TimeStretcher instance.
	 *
	 * @param sampleRate Sample rate in Hz (e.g., 44100)
	 * @param channels Number of channels: 1=mono, 2=stereo
	 */
	public TimeStretcher(int sampleRate, int channels) {
	    // Must run first: it sets sampleRate and channels and derives minLag, maxLag and all
	    // buffer sizes from them. With tempo, rate, pitch and volume at 1, processPending passes
	    // input straight to the output.
	    allocateBuffers(sampleRate, channels);
	    this.tempo = 1.0f;
	    this.rate = 1.0f;
	    this.volume = 1.0f;
	    this.pitch = 1.0f;
	    this.phaseNum = 0;
	    this.phaseDen = 0;
	    this.rateOnly = false;
	    this.quickMode = 0;
	}

	/**
	 * Linear crossfade over interleaved frames, from in1 to in2. Sample index is frame * channels
	 * + ch. A length of 0 writes nothing and never divides.
	 */
	public static void crossfade(int length, int channels, short[] out, int outStart, short[] in1, int in1Start, short[] in2, int in2Start) {
	    for (int ch = 0; ch < channels; ch++) {
	    	int writeIdx = outStart * channels + ch;
	    	int read1 = in1Start * channels + ch;
	    	int read2 = in2Start * channels + ch;
	        for (int k = 0; k < length; k++) {
	            // At k = 0 the output equals in1. Later frames move toward in2, e.g. length 4
	            // gives in2 weights 0, 1/4, 2/4 and 3/4.
	            out[writeIdx] = (short) ((in1[read1] * (length - k) + in2[read2] * k) / length);
	            writeIdx += channels;
	            read1 += channels;
	            read2 += channels;
	        }
	    }
	}

	/**
	 * Inserts a pitch period to slow the tempo down (factor of at most 1).
	 * Returns the number of frames written after the copied period.
	 */
	public final int overlapFractional(short[] input, int inputPos, float factor, int overlapSize) {
	    // Example: period 100, factor 0.25 gives used = 33. That is 133 frames written for 33
	    // consumed (about 0.25). Factor 0.8 gives skipRemaining = 300. That is 200 written for 100
	    // consumed, then 300 copied, so 500 written for 400 consumed.
	    int used;
	    if (factor < 0.5f) {
	        // Below 0.5 only part of a period is inserted
	        used = (int)(overlapSize * factor / (1.0f - factor));
	    } else {
	        // Insert a whole period, then copy the remaining input unchanged
	        skipRemaining = (int)(overlapSize * (2.0f * factor - 1.0f) / (1.0f - factor));
	        used = overlapSize;
	    }

	    // Allocate space in output buffer
	    int needed = used + overlapSize;
	    // One unchanged period plus the crossfaded frames. The reads stay within 2 * period
	    // frames, which is at most overlapLength.
	    ensureOutputCapacity(needed);

	    // Copy one period unchanged
	    copySamples(outputBuffer, outputLength, input, inputPos, overlapSize);

	    // Do crossfade and write to output
	    crossfade(used, channels,
	             outputBuffer, outputLength + overlapSize,
	             input, inputPos + overlapSize,
	             input, inputPos);

	    // Update outputLength
	    outputLength += needed;

	    // Input frames consumed. The caller advances its position by this amount.
	    return used;
	}

	/**
	 * Removes a pitch period to speed the tempo up (factor above 1).
	 * Returns the number of frames written.
	 */
	public final int skipPeriod(short[] input, int inputPos, float factor, int period) {
	    int used;
	    if (factor >= 2.0f) {
	        // Example: period 100, factor 3 gives used = 50. processSegments then consumes 150
	        // frames for 50 written. Factor must stay away from 1, or the divisor is zero.
	        used = (int) (period / (factor - 1.0f));
	    } else {
	        // Skip a whole period, then copy the remaining input unchanged
	        skipRemaining = (int) (period * (2.0f - factor) / (factor - 1.0f));
	        // Example: factor 1.5, period 100 gives skipRemaining = 100. That is 200 consumed for
	        // 100 written, then 100 copied, so 300 consumed for 200 written.
	        used = period;
	    }
	    ensureOutputCapacity(used);
	    crossfade(used, channels,
	             outputBuffer, outputLength,
	             input, inputPos,
	             input, inputPos + period);
	    outputLength += used;
	    return used;
	}

	/**
	 * Finds the period between minPeriod and maxPeriod whose frames differ least from the
	 * frames one period later. Stores the average differences of the best and worst periods.
	 */
	public final int findBestPeriod(short[] buffer, int pos, int minPeriod, int maxPeriod) {
	    // Reads one sample per step after start, so the buffer must be mono: either channels is 1
	    // or it is averageBuffer read at pos 0. Needs start + 2 * maxPeriod samples.
	    int start = pos * channels;
	    int minDiff = 1;
	    int worstPeriod = 255;
	    // Requires minPeriod <= maxPeriod. Otherwise bestPeriod stays 0 and the division below
	    // throws ArithmeticException.
	    int bestPeriod = 0;
	    int maxDiff = 0;

	    // corr/lag is compared by cross-multiplying. The starting values make the first lag always
	    // the best. On a tie the earlier lag is kept, e.g. 450 at lag 90 against 500 at lag 100
	    // (45000 vs 45000).
	    for (int lag = minPeriod; lag <= maxPeriod; lag++) {
	    	int corr = 0;
	        for (int n = 0; n < lag; n++) {
	        	short ref = buffer[start + n];
	            short tar = buffer[start + lag + n];
	            if (ref >= tar) {
		            corr += ref - tar;
	            } else {
		            corr += tar - ref;
	            }
	        }
	        // Compare corr/lag against the best average without dividing
	        if ((long) corr * bestPeriod < (long) minDiff * lag) {
	            bestPeriod = lag;
	            minDiff = corr;
	        }

	        // Compare corr/lag against the worst average without dividing
	        if ((long) corr * worstPeriod > (long) maxDiff * lag) {
	            worstPeriod = lag;
	            maxDiff = corr;
	        }
	    }

	    // Calculate average differences
	    minAvgDiff = minDiff / bestPeriod;
        maxAvgDiff = maxDiff / worstPeriod;

        // Return the best candidate
        return bestPeriod;
    }
	public int minAvgDiff;
	public int maxAvgDiff;

	/**
	 * Decides whether the previous period is the better choice than the one just found.
	 */
	public final boolean isPeriodAccepted(int minDiff, int maxDiff, boolean periodSense) {
	    // true means the previous period should be used instead of the new one. A perfect match
	    // (minDiff 0) or no previous period always selects the new one.
	    if (minDiff == 0 || previousPeriod == 0) {
	        return false;
	    }

	    if (periodSense) {
	        // A clear difference between best and worst match keeps the new period. So does a new
	        // minDiff of at most 1.5 times the previous one, e.g. previous 100 and new 140 (280 <=
	        // 300).
	        if (maxDiff > minDiff * 3) {
	        	return false;
	        }
	        if (minDiff * 2 <= previousMinDiff * 3) {
	        	return false;
	        }

	    } else {
	    	// Without periodSense the previous period is kept only when the new match is strictly
	    	// worse.
	    	if (minDiff <= previousMinDiff) {
	    		return false;
	    	}
	    }

	    return true;
	}

	public int getChannels() {
		return channels;
	}

	public final int emitPending(int inputPos) {
	    // Capped at overlapLength, because processSegments only guarantees that many frames from
	    // inputPos.
	    int emit = Math.min(overlapLength, skipRemaining);
	    appendSamples(inputBuffer, inputPos, emit);
	    skipRemaining -= emit;
	    return emit;
	}

	/**
	 * Finds the pitch period at a position, first on decimated data and then refined at full resolution.
	 * @param buffer Input samples
	 * @param pos Position in frames
	 * @param preferNew Passed to isPeriodAccepted
	 * @return Detected period length
	 */
	public final int findPeriod(short[] buffer, int pos, boolean preferNew) {
	    int sampleRate = this.sampleRate;
	    int decimation;
	    // Decimate high sample rates to speed up the search
	    if (sampleRate > 4000 && quickMode == 0) {
	    	// Example: 44100 Hz gives decimation 11, so lags 110..678 are first searched as 10..61
	    	// on averaged frames.
	    	decimation = sampleRate / 4000;
	    } else {
	    	decimation = 1;
	    }

	    int best1Period;
	    // Mono at full resolution needs no averaging and is searched directly.
	    if (channels == 1 && decimation == 1) {
	        best1Period = findBestPeriod(buffer, pos, minLag, maxLag);
	    } else {
	        computeAverages(buffer, pos, decimation);
	        best1Period = findBestPeriod(averageBuffer, 0, minLag / decimation, maxLag / decimation);

	        if (decimation != 1) {
	            // Search again at full resolution around the decimated result
	            int center = best1Period * decimation;
	            // Refines within ±4 * decimation frames of the coarse result, e.g. ±44 at 44100
	            // Hz, clamped to minLag..maxLag.
	            int range = decimation << 2;
	            int lowerMinPeriod = center - range;
	            int upperMaxPeriod = center + range;

	            if (lowerMinPeriod < minLag) lowerMinPeriod = minLag;
	            if (upperMaxPeriod > maxLag) upperMaxPeriod = maxLag;

	            if (channels == 1) {
	            	best1Period = findBestPeriod(buffer, pos, lowerMinPeriod, upperMaxPeriod);
	            } else {
	            	computeAverages(buffer, pos, 1);
	                best1Period = findBestPeriod(averageBuffer, 0, lowerMinPeriod, upperMaxPeriod);
	            }
	        }
	    }
	    int result;
	    // minAvgDiff and maxAvgDiff come from the last findBestPeriod call, which is the
	    // full-resolution refinement when decimating.
	    if (isPeriodAccepted(minAvgDiff, maxAvgDiff, preferNew)) {
	        result = previousPeriod;
	    } else {
	        result = best1Period;
	    }

	    previousMinDiff = minAvgDiff;
	    // The newly found period is stored even when the previous one is returned.
	    previousPeriod = best1Period;

	    return result;
	}

	/**
	 * Pads the input with silence and processes everything that is left,
	 * then trims the output to the expected length.
	 */
	public synchronized void finish() {
		int samplesLeft = inputLength;
		float tempo = this.tempo;
		float rate = this.rate;
		// As in processPending: with rateOnly the output is scaled by rate alone.
		float pitchRate = this.rateOnly ? rate : this.pitch * rate;
		// Expected total output. Example: 1000 frames left, tempo 2, rate 1, pitch 1, nothing in
		// mid gives outputLength + 500.
		int approxOutputSize = outputLength + (int) ((samplesLeft / (tempo / rate) + midLength) / pitchRate + 0.5f);
		ensureInputCapacity(inputLength + 2 * this.overlapLength);
		int index = 0;
		// The padding must be zeroed explicitly, since the buffer past inputLength can still hold
		// frames moved there earlier.
		while (index < this.overlapLength * 2 * this.channels) {
			this.inputBuffer[inputLength * this.channels + index] = 0;
			index += 1;
		}
		this.inputLength += 2 * this.overlapLength;
		putAndFlush(null, 0);
		// Cuts off the output produced from the silent padding.
		if (outputLength > approxOutputSize) {
			outputLength = approxOutputSize;
		}
		// Leftover input, mid frames and pending copy are dropped. Output stays available for
		// receiveSamples.
		this.inputLength = 0;
		this.skipRemaining = 0;
		this.midLength = 0;
	}

	public final void processSegments(float factor) {
		// The period search and the skip/insert steps read up to overlapLength (2 * maxLag) frames
		// from pos.
		if (inputLength < overlapLength) {
			return;
		}
		int pos = 0;
		do {
			if (skipRemaining > 0) {
				pos += emitPending(pos);
			} else {
				int period = findPeriod(inputBuffer, pos, true);
				// Speeding up consumes the skipped period plus the frames written. Slowing down
				// consumes only the returned count.
				pos += factor > 1.0 ? period + skipPeriod(inputBuffer, pos, factor, period) : overlapFractional(inputBuffer, pos, factor, period);
			}
		} while (overlapLength + pos <= inputLength);
		// Unprocessed frames move to the front for the next call.
		removeConsumed(pos);
	}

	/** Resamples the output written since frame n by the given pitch factor */
	public final void resample(float pitch, int n) {
		if (outputLength == n) /* No changes, done immediately */
			return;
		int sampleRate = this.sampleRate;
		int newRate = (int) (sampleRate / pitch);
		/* scale both rates down so that their products stay within int range */
		while (newRate > 16384 || sampleRate > 16384) {
			newRate = newRate >> 1;
			sampleRate = sampleRate >> 1;
		}

		// put the samples to the midBuffer
		moveToMid(n);
		/* now resample midBuffer to outputBuffer with new frequency */
		n = 0;
		// Interpolation reads frame n + 1, so the last mid frame is not resampled yet.
		while (n < midLength - 1) {
			int count;
			int den;
			while (true) {
				count = this.phaseNum + 1;
				den = this.phaseDen;
				// Emits output frames while the next output time falls before input frame phaseNum
				// + 1.
				if (count * newRate <= den * sampleRate) {
					break;
				}
				ensureOutputCapacity(1);
				for (int ch = 0; ch < this.channels; ch++) {
					this.outputBuffer[(this.outputLength * this.channels) + ch] = interpolateSample(this.midBuffer, (this.channels * n) + ch, sampleRate, newRate);
				}
				this.phaseDen++;
				this.outputLength++;
			}
			this.phaseNum = count;
			// phaseNum and phaseDen count within one cycle of sampleRate input frames. Both
			// restart at 0 so the products stay small.
			if (count == sampleRate) {
				this.phaseNum = 0;
				if (den != newRate) {
					PrintStream printStream = System.out;
					String decode = TimeStretcher.decode(0, 51, 6643);
					Object[] objArr = new Object[0];
					printStream.printf(decode, objArr);
					if (!TimeStretcher.assertionsDisabled) {
						throw new AssertionError();
					}
				}
				this.phaseDen = 0;
			}
			n++;
		}

		// Keeps the last frame as the left neighbour for the next call.
		this.removeMid(midLength - 1);
	}

	/**
	 * Decodes a string from encodedStrings
	 */
	private static String decode(int start, int end, int key) {
		// Each char is the stored value XORed with key.
		char[] enchar = new char[end - start];
		int index = 0;
		while (index < end - start) {
			enchar[index] = (char) (encodedStrings[start + index] ^ key);
			index++;
		}
		return new String(enchar);
	}

	/** Applies the rate to the output written since the given frame by repeating or dropping periods */
	public final void applyTempo(int position) {
		if (outputLength == position) {
			return;
		}
		moveToMid(position);
		int idx = 0;
		while (true) {
			// Fewer than overlapLength frames left cannot be searched. They stay in midBuffer for
			// the next call.
			if (midLength - idx < overlapLength) {
				removeMid(idx);
				return;
			}
			boolean direction = false;
			int period = findPeriod(midBuffer, idx, direction);
			// Each period becomes period / rate frames, e.g. period 100 at rate 2 gives 50, and at
			// rate 0.5 gives 200.
			int newPeriod = (int) (period / rate);
			ensureOutputCapacity(newPeriod);
			if (rate >= 1.0f) {
				// Shortens the period: the start of the period crossfades into the frames that end
				// at the next period boundary.
				crossfade(newPeriod, channels, outputBuffer, outputLength, midBuffer, idx, midBuffer, (idx + period) - newPeriod);
			} else {
				Log.d(TimeStretcher.decode(51, 58, 2256), TimeStretcher.decode(58, 71, 550));
				// Lengthens the period: newPeriod - period extra frames are spread between the
				// fade-out and the fade-in.
				mixSlide(period, channels, newPeriod - period, outputBuffer, outputLength, midBuffer, idx, midBuffer, idx);
			}
			outputLength += newPeriod;
			idx += period;
		}
	}

	/** Sets the format and allocates buffers of twice the longest period */
	public final void allocateBuffers(int sampleRate, int channels) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		// Lags for pitches from 400 Hz down to 65 Hz, e.g. 110 and 678 at 44100 Hz, giving
		// overlapLength 1356.
		this.minLag = sampleRate / 400;
		this.maxLag = sampleRate / 65;
		int twiceMaxLag = this.maxLag * 2;
		this.overlapLength = twiceMaxLag;
		this.inputCapacity = twiceMaxLag;
		int bufferLength = this.channels * twiceMaxLag;
		this.inputBuffer = new short[bufferLength];
		this.outputCapacity = this.overlapLength;
		this.outputBuffer = new short[bufferLength];
		this.midCapacity = this.overlapLength;
		this.midBuffer = new short[bufferLength];
		// Holds averaged mono values, so it is not multiplied by channels.
		this.averageBuffer = new short[this.overlapLength];
		this.phaseNum = 0;
		this.phaseDen = 0;
		// Prevents a period found under the old format from being reused.
		this.previousPeriod = 0;
		// Frames held in the old format cannot be read with the new layout.
		this.inputLength = 0;
		this.outputLength = 0;
		this.midLength = 0;
		this.skipRemaining = 0;
	}

	/** Fades inputLess out over length frames while inputMore fades in, starting slideLength frames later */
	public final void mixSlide(int length, int channels, int slideLength, short[] out, int pos, short[] inputLess,
			int lessPos, short[] inputMore, int morePos) {
		for (int ch = 0; ch < channels; ch++) {
			int outPos = pos * channels + ch;
			int morePosNew = morePos * channels + ch;
			int lessPosNew = lessPos * channels + ch;
			// Writes length + slideLength frames. When slideLength >= length the two inputs do not
			// overlap.
			for (int index = 0; index < length + slideLength; index++) {
				if (index < slideLength) {
					out[outPos] = ((short) ((inputLess[lessPosNew] * (length - index)) / length));
					lessPosNew += channels;
				} else {
					if (index < length) {
						short valMore = inputMore[morePosNew];
						short valLess = inputLess[lessPosNew];
						out[outPos] = ((short) (((valLess * (length - index)) + (valMore * (index - slideLength))) / length));
						lessPosNew += channels;
					} else {
						out[outPos] = ((short) ((inputMore[morePosNew] * (index - slideLength)) / length));
					}
					morePosNew += channels;
				}
				outPos += channels;
			}
		}
	}

	public void onTimestamp(long timestamp) {
	}

	public void setOutputPending(boolean outputPending) {
		this.outputPending = outputPending;
	}

	/* Write input buffer */
	public final void putSamples(short[] buffer, int n) {
		// n == 0 never touches buffer, so finish can pass null.
		if (n != 0) {
			ensureInputCapacity(n);
			copySamples(inputBuffer, inputLength, buffer, 0, n);
			inputLength += n;
		}
	}

	/* Write output buffer */
	public final void appendSamples(short[] out, int pos, int n) {
		ensureOutputCapacity(n);
		copySamples(outputBuffer, outputLength, out, pos, n);
		outputLength += n;
	}

	/* Scale volume in 12-bit fixed point and clamp */
	public final void scaleVolume(short[] buffer, int startPos, int startPosMax, float factor) {
		int pos = startPos * channels;
		// The third argument is a frame count, not an end position.
		int remain = startPosMax * channels + pos;
		// 12-bit fixed point, e.g. factor 0.5 gives 2048, so sample 1000 becomes 500.
		int mod = (int) (factor * 4096);
		while (pos < remain) {
			int val = (mod * buffer[pos]) >> 12;
			// Clamped symmetrically, so -32768 is never produced.
			val = val > 32767 ? 32767 : (val < -32767 ? -32767 : val);
			buffer[pos] = (short) val;
			pos += 1;
		}
	}

	public final void copySamples(short[] dest, int destPos, short[] src, int srcPos, int samples) {
		System.arraycopy(src, srcPos * channels, dest, destPos * channels, samples * channels);
	}

	/** Averages all channels over groups of decimation frames into averageBuffer */
	public final void computeAverages(short[] buffer, int position, int decimation) {
		int loc = decimation * channels;
		// Example: stereo with decimation 11 averages 22 samples per entry, giving 1356 / 11 = 123
		// entries. It reads overlapLength frames from position.
		int numPos = overlapLength / decimation;
		int pos = position * channels;
		for (int n = 0; n < numPos; n++) {
			int com = 0;
			for (int l = 0; l < loc; l++) {
				com += buffer[pos + n * loc + l];
			}
			int result = com / loc;
			averageBuffer[n] = (short) (result);
		}
	}

	/** Linearly interpolates between a frame and the next one at the current resampling position */
	public final short interpolateSample(short[] buffer, int pos, int oldRate, int newRate) {
		short x1 = buffer[pos];
		short x2 = buffer[pos + channels];
		// Example: oldRate 4, newRate 3, phaseNum 1, phaseDen 1 gives ratio 2 and width 3, so (2 *
		// x1 + x2) / 3. The width is always newRate.
		int newPos = phaseDen * oldRate;
		int oldPos = phaseNum;
		int nextOldPos = (oldPos + 1) * newRate;
		int ratio = nextOldPos - newPos;
		int width = nextOldPos - oldPos * newRate;
		return (short) ((x1 * ratio + (width - ratio) * x2) / width);
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
		// Resampling restarts its phase cycle whenever the pitch changes.
		this.phaseNum = 0;
		this.phaseDen = 0;
	};

	public void setInputEnded(boolean inputEnded) {
		this.inputEnded = inputEnded;
	};

	public float getPitch() {
		return this.pitch;
	};

	public void setTempo(float tempo) {
		this.tempo = tempo;
	};

	/** Increase input buffer capacity to fit more samples */
	public final void ensureInputCapacity(int frameCount) {
		int lengthMin = this.inputLength + frameCount;
		if (lengthMin > this.inputCapacity) {
			int capacityLimit = this.inputCapacity;
			// frameCount counts beyond inputLength. Capacity grows by it plus half again, e.g.
			// capacity 1356, length 1300, need 200 gives 2234.
			this.inputCapacity = capacityLimit + (frameCount + (capacityLimit >> 1));
			this.inputBuffer = growArray(this.inputBuffer, this.inputCapacity);
		}
	}

	public final short[] growArray(short[] old, int newCapFrames) {
		short[] newArray = new short[newCapFrames * this.channels];
		// Copies only what fits, so a smaller capacity truncates the data.
		int copyLen = old.length > newArray.length ? newArray.length : old.length;
		System.arraycopy(old, 0, newArray, 0, copyLen);
		return newArray;
	}

	public int getSampleRate() {
		return this.sampleRate;
	};

	public final void ensureOutputCapacity(int frameCount) {
		int required = this.outputLength + frameCount;
		if (required > this.outputCapacity) {
			int capacity = this.outputCapacity;
			this.outputCapacity = capacity + ((capacity >> 1) + frameCount);
			this.outputBuffer = growArray(this.outputBuffer, this.outputCapacity);
		}
	}

	/** Adds input frames and processes them. The audio mixer's thread writes while the encoder side reads. */
	public synchronized void putAndFlush(short[] buffer, int n) {
		putSamples(buffer, n);
		processPending();
	}

	/** Moves the output frames from frame n on to the end of the mid buffer */
	public final void moveToMid(int n) {
		int count = this.outputLength - n;
		int required = this.midLength + count;
		int capacity = this.midCapacity;
		if (required > capacity) {
			this.midCapacity = capacity + ((capacity >> 1) + count);
			this.midBuffer = growArray(this.midBuffer, this.midCapacity);
		}
		// Truncates the output to n frames. The moved frames are appended after the existing mid
		// frames.
		copySamples(this.midBuffer, this.midLength, this.outputBuffer, n, count);
		this.outputLength = n;
		this.midLength += count;
	}

	public boolean isOutputPending() {
		return this.outputPending;
	}

	/** Drops the first j frames of the input buffer */
	public final void removeConsumed(int j) {
		int remaining = inputLength - j;
		copySamples(this.inputBuffer, 0, this.inputBuffer, j, remaining);
		inputLength = remaining;
	}

	public boolean isInputEnded() {
		return this.inputEnded;
	}

	/** Copies up to maxSamples output frames into buffer and returns how many were copied */
	public synchronized int receiveSamples(short[] buffer, int maxSamples) {
		int available = this.outputLength;
		int remaining = 0;
		if (available == 0) {
			return 0;
		}
		if (available > maxSamples) {
			remaining = available - maxSamples;
		} else {
			maxSamples = available;
		}
		copySamples(buffer, 0, this.outputBuffer, 0, maxSamples);
		// Moves the frames not returned to the front of the output buffer.
		copySamples(this.outputBuffer, 0, this.outputBuffer, maxSamples, remaining);
		this.outputLength = remaining;
		return maxSamples;
	}

	public final void processPending() {
		// Only output written from here on goes through rate, pitch and volume.
		int startOutput = outputLength;
		// Without rateOnly the output length is input / (tempo * pitch), e.g. tempo 1, rate 2,
		// pitch 1: 1000 frames stretch to 2000 and are resampled back to 1000.
		float fTempo = this.tempo / this.rate;
		float fRate = this.pitch;
		if (!this.rateOnly) {
			fRate *= this.rate;
		}
		// A factor near 1 is copied unchanged, which keeps the divisors in the skip and insert
		// paths away from zero.
		if (fTempo > 1.00001d || fTempo < 0.99999d) {
			processSegments(fTempo);
		} else {
			appendSamples(this.inputBuffer, 0, this.inputLength);
			this.inputLength = 0;
		}
		// rateOnly applies rate by period repetition, and pitch is not applied.
		if (this.rateOnly) {
			if (this.rate != 1.0f) {
				applyTempo(startOutput);
			}
		} else if (fRate != 1.0f) {
			resample(fRate, startOutput);
		}
		float f = this.volume;
		if (f != 1.0f) {
			scaleVolume(this.outputBuffer, startOutput, this.outputLength - startOutput, f);
		}
	}

	/** Drops the first i frames of the mid buffer */
	public final void removeMid(int i) {
		if (i != 0) {
			copySamples(this.midBuffer, 0, this.midBuffer, i, this.midLength - i);
			this.midLength -= i;
		}
	}

	public synchronized int availableSamples() {
		return this.outputLength;
	}

	public void setChannels(int channels) {
		if (channels != this.channels) {
			allocateBuffers(this.sampleRate, channels);
		}
	};

	public void setSampleRate(int sampleRate) {
		if (sampleRate != this.sampleRate) {
			allocateBuffers(sampleRate, this.channels);
		}
	};
}
