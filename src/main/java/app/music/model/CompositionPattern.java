/*
 * Builds a random arrangement plan as a list of typed channels. Each channel holds parallel
 * comma-separated lists of segment start positions and lengths, plus chord and instrument labels.
 * generate() may add intro channels, then lays out bass, a second type-4 line and one to three
 * type-2 melody channels from generatePattern's size sequences, placed after the intro by
 * addMelodyChannels. linkChannels then trims later melody channels where they overlap earlier
 * ones. Both lists are reparsed whenever they are compared, so they must keep equal lengths.
 */
package app.music.model;

import android.util.Log;

import app.MusicUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class CompositionPattern {
	public static final String LOG_TAG = "g";

	long id = 0;
	String name = "";
	float playbackSpeed = 1;

	List<CpChannel> channels = new ArrayList<>();

	/**
	 * Element i of patternPositions and element i of patternSizes together describe segment i;
	 * create and addMelodyChannels keep the two lists in step.
	 */
	public static class CpChannel {
		long idCompositionPattern = 0;
		long idCPChannel = 0;
		int channelType = 0;
		String patternSizes = "";
		String patternPositions = "";
		String instrument = "";
		String chordType = "";

		public static CpChannel create(int channelType, int patternSize, int patternPosition,  String chordType, String instrument) {
			CpChannel cpChannel = new CpChannel();
			cpChannel.channelType = channelType;
			cpChannel.instrument = instrument;
			cpChannel.chordType = chordType;
			cpChannel.patternSizes = patternSize+"";
			cpChannel.patternPositions = patternPosition+"";
			return cpChannel;
		}

		/**
		 * Compares each random pick with lastValue, which never changes: a smaller pick subtracts
		 * the gap from a budget that starts at total, and a pick that would leave less than
		 * minPercentageToAdd of the original reverts to lastValue. Example: total 896, lastValue
		 * 128, picks from {128,120}, minimum 0.95; five 120s leave 856 (95.5%), while a sixth
		 * would give 848 (94.6%) and so becomes 128.
		 */
		public static int[] generatePattern(int count, int total, int lastValue, int[] possibleValues, double minPercentageToAdd) {
			int[] values = new int[count];
			int tot = total;
			for(int i=0;i<count;i++) {
				int newValue = MusicUtils.pickRandomInt(possibleValues);
				if(newValue!=lastValue)
					total -= lastValue - newValue;
				double percentaje = ((double)total) / ((double)tot);
				// falls back to lastValue when the running total drops below the minimum share
				if(percentaje<minPercentageToAdd) {
					// Undo the deduction so the budget counts only kept picks.
					total += lastValue - newValue;
					newValue = lastValue;
				}
				values[i] = newValue;
			}
			return values;
		}

		public int getChannelType() {
			return channelType;
		}

		public String getChordType() {
			return chordType;
		}

		public String getInstrument() {
			return instrument;
		}

		public String getPatternPositions() {
			return patternPositions;
		}

		public String getPatternSizes() {
			return patternSizes;
		}

		/**
		 * Drops each segment of this channel that intersects any segment of the argument, taking
		 * both as half-open ranges [start, start+size), so segments that only touch survive.
		 * Example: this at 0,64 with sizes 64,64, against one segment at 64 of size 32, keeps only
		 * 0/64. If nothing would remain, both lists stay unchanged and a message is logged.
		 */
		public void removeOverlap(CpChannel cpChannel) {
			int[] pattenSizesArray = MusicUtils.parseIntList(this.patternSizes);
			int[] patternPositionArray = MusicUtils.parseIntList(this.patternPositions);
			int[] pattenSizesArray2 = MusicUtils.parseIntList(cpChannel.patternSizes);
			int[] patternPositionArray2 = MusicUtils.parseIntList(cpChannel.patternPositions);
			List<Integer> itemsToRemove = new ArrayList<>();
			for(int i=0;i<patternPositionArray2.length;i++) {
				int pos2 = patternPositionArray2[i];
				int pos2Size = pattenSizesArray2[i];
				int pos2Ends = pos2 + pos2Size;
				for(int j=0;j<patternPositionArray.length;j++) {
					int pos1 = patternPositionArray[j];
					int pos1Size = pattenSizesArray[j];
					int pos1Ends = pos1 + pos1Size;
					boolean posOverlap = (pos1Ends>pos2 && pos1<pos2Ends);
					if(posOverlap)
						itemsToRemove.add(j);
				}
			}
			String finalPositionList = "";
			String finalSizeList = "";
			for(int j=0;j<patternPositionArray.length;j++) {
				if(!itemsToRemove.contains(j)) {
					finalPositionList += patternPositionArray[j] + ",";
					finalSizeList += pattenSizesArray[j] + ",";
				}
			}
			if (finalPositionList.length() > 1) {
				this.patternPositions = finalPositionList.substring(0, finalPositionList.length() - 1);
				this.patternSizes = finalSizeList.substring(0, finalSizeList.length() - 1);
			} else {
				Log.i(LOG_TAG, "Cannot remove CpChannel overlapping: "+this.toString());
			}
		}

		@Override
		public String toString() {
			return "CPChannel{" +
					"channelType=" + channelType +
					", idCompositionPattern=" + idCompositionPattern +
					", idCPChannel=" + idCPChannel +
					", patternSizes='" + patternSizes + '\'' +
					", patternPositions='" + patternPositions + '\'' +
					", instrument='" + instrument + '\'' +
					", chordType='" + chordType + '\'' +
					'}';
		}
	}

	public void addChannel(CpChannel cpChannel) {
		channels.add(cpChannel);
	}

	public static CompositionPattern generate() {
		Random generator = new Random();
		CompositionPattern pattern = new CompositionPattern();
		pattern.name = "Random CompositionPattern";
		int intro = 0;
		boolean addIntro = MusicUtils.pickWeighted(MusicUtils.withWeights(
				new String[]{"S", "N"}, new double[]{0.5, 0.5})).equals("S");
		if (addIntro) {
			// intro is the start offset for all later channels; 56 and 120 round up to 64 and 128,
			// while the intro channels keep the shorter totalBars length.
			int totalBars = (int)MusicUtils.pickWeighted(MusicUtils.withWeights(
					new Integer[]{64, 128, 56, 120}, new double[]{0.25, 0.25, 0.25, 0.25}));
			intro = totalBars;
			if(totalBars==56)
				intro = 64;
			else if (totalBars==120)
				intro = 128;
			int noOfChannels = MusicUtils.pickWeighted(MusicUtils.withWeights(
					new Integer[]{1,2,3}, new double[]{0.4, 0.3, 0.3}));
			Log.d(LOG_TAG, "Yes Add intro of size "+totalBars+" and channels="+noOfChannels);
			int[] channelTypes = MusicUtils.pickRandomInts(new int[]{2,4,3}, noOfChannels);
			for(int i=0;i<channelTypes.length;i++) {
				pattern.addChannel(CpChannel.create(channelTypes[i], totalBars, 0, "any", "any"));
			}
		}
		// outro is 7, 8 or 9 times 128 (896, 1024 or 1152); it is the budget for generatePattern
		// and the length of the pad channel.
		int outro = (MusicUtils.pickRandomInt(new int[]{1,2,3}) + 6) * 128;
		// If the intro made a type-3 channel, findChannel returns it and the bass segments are
		// appended to that channel instead of a new one; type 4 on the next line behaves the same
		// way.
		CpChannel bassLine = pattern.addPatternChannel(3, intro, CpChannel.generatePattern(6, outro,128, new int[]{128,120}, 0.95), "any", "any");
		pattern.addPatternChannel(4, intro, CpChannel.generatePattern(6, outro, 128, new int[]{128,120,112,96,64}, 0.7), "any", "any");
		int melodyCount = generator.nextInt(3) + 1;
		Log.d(LOG_TAG, "composition will have "+melodyCount+" melodies");
		for(int i=0;i<melodyCount;i++) {
			// allInSameChannel true makes the first non-zero size open a new type-2 channel, so
			// each pass yields its own melody channel; zeros leave 64-unit gaps.
			pattern.addMelodyChannels(2, intro, CpChannel.generatePattern(12, outro, 64, new int[] {64, 64, 32, 32, 32, 0, 0, 0, 0}, 0.3), "any", "any", true, 64);
		}
		pattern.linkChannels(2);
		pattern.addChannel(CpChannel.create(4, outro, intro, "abierto_1", "pad"));
		CpChannel cpChannel = CpChannel.create(4, outro, intro, "any", "bass");
		// Reuses the bass line's segment lists, replacing the single outro-sized segment that
		// create() set.
		cpChannel.patternPositions = bassLine.patternPositions;
		cpChannel.patternSizes = bassLine.patternSizes;
		pattern.addChannel(cpChannel);

		Log.d(LOG_TAG, pattern.toString());
		return pattern;
	}

	public CpChannel addPatternChannel(int pChannelType, int accSize, int[] patternSize, String chordType, String instrument) {
		return addMelodyChannels(pChannelType, accSize, patternSize, chordType, instrument, false, 128);
	}

	/**
	 * accSize advances by spaceBetweenMelodies for every entry, zeros included, and each positive
	 * entry becomes a segment at that point. Example: accSize 64, sizes {64,0,32} and spacing 64
	 * give positions 64,192 and sizes 64,32. Segments join the first existing channel of the type
	 * unless allInSameChannel is set, in which case only the first segment opens a new channel.
	 * Returns the channel last written, otherwise the found one or null.
	 */
	public CpChannel addMelodyChannels(int pChannelType, int accSize, int[] patternSize, String chordType, String instrument, boolean allInSameChannel, int spaceBetweenMelodies) {
		CpChannel firstChannel = findChannel(pChannelType);
		for(int i=0;i<patternSize.length;i++) {
			if(patternSize[i]>0) {
				if(firstChannel==null || allInSameChannel){
					firstChannel = CpChannel.create(pChannelType, patternSize[i], accSize, chordType, instrument);
					addChannel(firstChannel);
					allInSameChannel = false;
				} else {
					firstChannel.patternSizes += "," + patternSize[i];
					firstChannel.patternPositions += "," + accSize;
				}
			}
			accSize += spaceBetweenMelodies;
		}
		return firstChannel;
	}

	/**
	 * Each channel of the type after the first loses any segments overlapping an earlier one,
	 * checking the nearest first, so earlier channels keep priority; lastChannel only marks that
	 * the first channel has passed.
	 */
	public void linkChannels(int channelType) {
		List<CpChannel> channels = getChannelsOfType(channelType);
		CpChannel lastChannel = null;
		for(int i=0;i<channels.size();i++){
			CpChannel channel = channels.get(i);
			if(lastChannel!=null){
				for(int j=i-1;j>=0;j--) {
					channel.removeOverlap(channels.get(j));
				}
			}
			lastChannel=channel;
		}
	}

	public CpChannel findChannel(int channelType) {
		CpChannel thisCPChannel = null;
		for(CpChannel cpChannel: channels) {
			if(cpChannel.getChannelType()==channelType) {
				thisCPChannel = cpChannel;
				break;
			}
		}
		return thisCPChannel;
	}

	public List<CpChannel> getChannelsOfType(int channelType) {
		List<CpChannel> list = new ArrayList<>();
		if(channels!=null) {
			for(CpChannel channel:channels){
				if(channel.getChannelType()==channelType)
					list.add(channel);
			}
		}
		return list;
	}

	public List<CpChannel> getChannels() {
		return channels;
	}

	public void removeChannel(CpChannel cpChannel) {
		channels.remove(cpChannel);
	}

	@Override
	public String toString() {
		String message =  name + " id:"+id+ " ps:"+playbackSpeed+" totalChannels:"+channels.size();
		message += "\nchannels:\n";
		if(channels!=null) {
			Iterator<CpChannel> iterator = channels.iterator();
			while (iterator.hasNext())
				message += iterator.next().toString()+"\n";
		}
		return message;
	}
}
