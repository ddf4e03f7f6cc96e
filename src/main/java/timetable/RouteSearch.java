/*
 * Finds a train connection between two stations and tidies it for display. init sets search
 * defaults, and the load methods read station, timetable, note, map and tariff data, each
 * swallowing any exception. startSearch resets every station's label in StationData.shortTable and
 * seeds PathQueue with the origin. relaxNext is then called repeatedly: each call takes one
 * station from the queue and improves the labels of stations reachable by its departures, and it
 * returns false once the queue yields no station. Each time the destination gets a better label
 * within the window, the path is copied into routeBuffer under lock; sortRoutes then puts it in
 * travel order and merges legs, and restoreRoutes can prepend a stored first leg.
 */
package timetable;

import java.io.InputStream;

import rallaro.*;

public final class RouteSearch
{
	private static Object lock = new Object();
	
	public static int originIndex;        // výchozí stanice
	public static int destIndex;      // cílová stanice
	public static int departureTime;      // čas zahájení hledání (min po půlnoci)
	private static int arrivalLimit; // odjezd nalezeného spojení z výchozí stanice (min po půlnoci)
	public static int dateCode;      // datum hledání (kód měsíce * 32 + den)

	public static int searchWindow;    // velikost časového okna v min
	public static int minTransfer;   // minimální čas potřebný k přestupu v min
	public static int maxDelay; // max. doba čekání na spoj v min
	public static boolean fastestRoute;  // nejrychlejší (jinak nejkratší) cesta?

	/**
	 * Indexed by a line's run type, the low three bits of its first record byte; only types set to
	 * 1 may be boarded.
	 */
	public static byte allowedTypes[] = {1, 1, 1, 1, 1, 1, 1, 1};
	
	public static short routeBuffer[];
	
	public static byte mapData[];
	public static int mapLength;
	
	private static byte tariffData[];

	/**
	 * routeBuffer gets 150 entries of five shorts each; the limits are in minutes, so the window
	 * is eight hours and waits over 90 minutes are refused away from the origin.
	 */
	public static void init()
	{
		routeBuffer = new short[750];
		routeCount = 0;
		originIndex = 0;
		destIndex = 0;
		maxDelay = 90;
		searchWindow = 480;
		minTransfer = 1;
		fastestRoute = true;
	}
	
	public static void loadNodes()
	{
		try
		{	
			StationData.init();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void loadTrains()
	{
		try
		{
			TimetableData.loadRecords();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void loadNotes()
	{
		try
		{
			StopTimes.loadNotes();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void loadMap()
	{
		try
		{
			InputStream is = new String().getClass().getResourceAsStream("/mapa");
			// Length in two-byte entries; mapData is sized to twice that, so an odd trailing byte
			// is dropped.
			mapLength = is.available() / 2;
			mapData = new byte[mapLength << 1];
			is.read(mapData);
			is.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void loadTariff()
	{
		try
		{
			InputStream is = new String().getClass().getResourceAsStream("/tarif");
			// One unsigned fare byte per distance from 0 to 119 km, indexed directly by fareFor.
			tariffData = new byte[120];
			is.read(tariffData);
			is.close();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Up to 119 km the fare comes from the table; beyond that it is 154 plus 1.2 per extra km,
	 * rounded up, e.g. 130 km gives 154 + 1299 / 100 = 166.
	 */
	public static int fareFor(int km)
	{
		int kc;
		if (km == 0)
			kc = 0;
		else if (km < 120)
			kc = tariffData[km] & 0xff;
		else
			kc = 154 + (120 * (km - 120) + 99) / 100;
			
		return kc;
	}
	
	/**
	 * Sixty-six percent of the normal fare, rounded up, through 120 km, e.g. 120 km gives (66 ×
	 * 154 + 99) / 100 = 102; past that it is 84 plus 0.66 per extra km, rounded up.
	 */
	public static int studentFare(int km)
	{
		int kc;
		if (km == 0)
			kc = 0;
		else if (km <= 120)
			kc = (66 * fareFor(km) + 99) / 100;
		else
			kc = 84 + (66 * (km - 120) + 99) / 100;
		
		return kc;
	}

	public static void startSearch()
	{
		// Each station has five shorts: arrival minute, km so far, predecessor station, line
		// ridden in, and that line's departure minute from the predecessor; 9999 marks a station
		// not yet reached.
		for (int i = 0; i < StationData.stationCount; i++)
		{
			StationData.shortTable[i * 5] = 9999;
			StationData.shortTable[i * 5 + 1] = 9999;
		}

		StationData.shortTable[originIndex * 5] = (short)departureTime;
		StationData.shortTable[originIndex * 5 + 1] = 0;
		// A predecessor of -1 ends the walks back from the destination; a line of -1 means no line
		// is being continued.
		StationData.shortTable[originIndex * 5 + 2] = -1;
		StationData.shortTable[originIndex * 5 + 3] = -1;
		StationData.shortTable[originIndex * 5 + 4] = (short)departureTime;

		PathQueue.queueSize = 0xbb8;
		PathQueue.queueHead = -1;
		PathQueue.queueTail = 0;
		PathQueue.count = 0;
		PathQueue.queueNodes = new short[PathQueue.queueSize * 3];

		for (int i = 0; i < PathQueue.queueSize; i++)
			PathQueue.queueNodes[i * 3 + 2] = -1;

		PathQueue.put(0, originIndex);

		destX = StationData.stationBytes[(destIndex << 2) + 2] & 0xff;
		destY = StationData.stationBytes[(destIndex << 2) + 3] & 0xff;

		bestArrival = 9999;
		bestDistance = 9999;

		routeCount = 0;
		arrivalLimit = -1;

		// timetableData shares StationData.scratchBuffer, which readRecords refills for each
		// station taken from the queue.
		timetableData = StationData.scratchBuffer;
		TimetableData.loadIndex();
	}
	
	private static byte timetableData[];
	
	// souřadnice cílové stanice na mapě
	private static int destX;
	private static int destY;
	public static int bestArrival;
	public static int bestDistance;

	/**
	 * Takes one station off the queue and tries each of its departures; returns false when no
	 * station comes off, otherwise true even when nothing is relaxed.
	 */
	public static boolean relaxNext()
	{
		if (PathQueue.count == 0)
			return false;

		short n;
		if (PathQueue.queueHead == -1)
			n = -1;
		else
		{
			// The head slot holds its station at offset 2 and the next slot at offset 0; the
			// station field is cleared as the slot is taken.
			n = PathQueue.queueNodes[PathQueue.queueHead * 3 + 2];
			PathQueue.queueNodes[PathQueue.queueHead * 3 + 2] = -1;
			PathQueue.queueHead = PathQueue.queueNodes[PathQueue.queueHead * 3];
			PathQueue.count--;
		}

		if (n == -1)
			return false;
		
		if (n == destIndex)
		{
			return true;
		}
		

		if (fastestRoute)
		{
			// Once the destination has been reached no later than this station, departures from
			// here cannot improve it.
			if (bestArrival <= StationData.shortTable[n * 5])
				return true;
		}
		else
		{
			if (bestDistance <= StationData.shortTable[n * 5 + 1])
				return true;
		}

		int prevLine = StationData.shortTable[n * 5 + 3];
		// c records of 8 bytes each, packing next station (byte 0 plus low nibble of byte 1), km
		// (byte 7 plus high nibble of byte 1), departure (byte 2 plus low nibble of byte 3),
		// arrival (high nibble of byte 3 plus byte 4) and line (bytes 5-6).
		int c = StationData.readRecords(timetableData, n);

		int k = 0;
		int arrivalHere = StationData.shortTable[n * 5] % 1440;
		int i = ((timetableData[2] & 0xff) + ((timetableData[3] & 0xf) << 8)) % 1440;

		// Skips records departing earlier in the day than the arrival here, so the loop below
		// starts at the first catchable one and wraps around.
		while (k < c && arrivalHere > i)
		{
			k++;
			i = ((timetableData[(k << 3) + 2] & 0xff) + ((timetableData[(k << 3) + 3] & 0xf) << 8)) % 1440;
		}

		int m = k % c;

		for (int t = 0; t < c; t++)
		{
			k = (m + t) % c;

			int baseDeparture = (timetableData[(k << 3) + 2] & 0xff) + ((timetableData[(k << 3) + 3] & 0xf) << 8);
			
			int line = (timetableData[(k << 3) + 5] & 0xff) + ((timetableData[(k << 3) + 6] & 0xff) << 8);
			int departure = baseDeparture % 1440;
			
			// A departure earlier than the arrival label is taken as next day, e.g. arrival 1430
			// and departure 10 become 1450.
			if (departure < StationData.shortTable[n * 5])
				departure += 1440;
			
			int d = 0;
			if (fastestRoute && bestArrival > departure)
				d = 1;

			if (!fastestRoute && bestDistance > StationData.shortTable[n * 5 + 1])
				d = 1;

			// Before any route exists, departures are capped at 12 hours after the start;
			// afterwards they must come before the found route's origin departure plus the window.
			if (arrivalLimit == -1 && departure > departureTime + 720)
				d = 0;
			if (arrivalLimit != -1 && departure >= arrivalLimit + searchWindow)
				d = 0;

			if (d != 0)
			{
				d = 0;

				// Away from the origin a change needs minTransfer minutes and at most maxDelay of
				// waiting; staying on the arriving line, or taking Common.lastLine from the
				// origin, only needs a departure no earlier than the arrival.
				if (departure < StationData.shortTable[n * 5] + minTransfer)
				{
					if (departure >= StationData.shortTable[n * 5] && n == originIndex)
						d = 1;
				}
				else
					d = 1;

				if (departure > StationData.shortTable[n * 5] + maxDelay && n != originIndex)
					d = 0;

				if (departure == StationData.shortTable[n * 5] && n == originIndex)
					d = 1;
				if (departure >= StationData.shortTable[n * 5] && line == prevLine)
					d = 1;
				if (departure >= StationData.shortTable[n * 5] && line == Common.lastLine && n == originIndex)
					d = 1;
				// Via a transfer, once a last line is set, even the origin obeys the transfer
				// and waiting limits.
				if (n == originIndex && Common.lastLine != -1 && Common.viaTransfer
					&& (departure < StationData.shortTable[n * 5] + minTransfer || departure > StationData.shortTable[n * 5] + maxDelay))
					d = 0;

			}
			if (d == 0)
				continue;

			int arrival = (timetableData[(k << 3) + 3] & 0xf0) >> 4;
			arrival += (timetableData[(k << 3) + 4] & 0xff) << 4;
			arrival %= 1440;
			
			// Departures already past midnight push the arrival into the next day as well.
			if (arrival < StationData.shortTable[n * 5] || departure >= 1440)
				arrival += 1440;

			int km = (timetableData[(k << 3) + 7] & 0xff) + ((timetableData[(k << 3) + 1] & 0xf0) << 4);
			int totalKm = km + StationData.shortTable[n * 5 + 1];
		
			int nextStation = (timetableData[k << 3] & 0xff) + ((timetableData[(k << 3) + 1] & 0xf) << 8);
		
			d = 0;
			// Fastest mode prefers an earlier arrival and breaks ties on km; shortest mode does
			// the reverse.
			if (fastestRoute && arrival < StationData.shortTable[nextStation * 5])
				d = 1;
			if (fastestRoute && arrival == StationData.shortTable[nextStation * 5] && totalKm < StationData.shortTable[nextStation * 5 + 1])
				d = 1;
			if (!fastestRoute && totalKm < StationData.shortTable[nextStation * 5 + 1])
				d = 1;
			if (!fastestRoute && totalKm == StationData.shortTable[nextStation * 5 + 1] && arrival < StationData.shortTable[nextStation * 5])
				d = 1;
			if (d == 0)
				continue;

			boolean rideable;
			// Continuing on the same line skips the type and calendar checks.
			if (line == prevLine)
			{
				rideable = true;
			}
			else
			{
				int runType = TimetableData.recordData[line * 3] & 7;
				if (allowedTypes[runType] != 1)
					rideable = false;
				else
				{
					int noteCount = (TimetableData.recordData[line * 3] & 0xf8) >> 3;
					int firstNote = (TimetableData.recordData[line * 3 + 1] & 0xff) + ((TimetableData.recordData[line * 3 + 2] & 0xff) << 8);
					// The line's 3-byte record supplies the count and first index of its notes,
					// which StopTimes.runsInRange checks against dateCode and the departure.
					rideable = StopTimes.runsInRange(firstNote, noteCount, dateCode, baseDeparture, departure);
				}
			}
			if (!rideable)
				continue;

			int x = StationData.stationBytes[(nextStation << 2) + 2] & 0xff;
			int y = StationData.stationBytes[(nextStation << 2) + 3] & 0xff;

			int dx = x - destX;
			int dy = y - destY;

			dx = dx * dx;
			dy = dy * dy;

			int arrivalGoal;
			if (fastestRoute && bestArrival != 9999)
				arrivalGoal = bestArrival;
			else
				arrivalGoal = departureTime + searchWindow;

			// The ratio is 100 times the squared map distance to the destination over the squared
			// minutes left before the goal; e.g. a squared distance of 100 with 10 minutes left
			// gives 100 and is kept, while 9 minutes gives 123 and is dropped.
			int u = arrivalGoal - arrival;
			u = u * u;
			// Arriving exactly at the goal would divide by zero, so the divisor becomes 1.
			if (u <= 0)
				u = 1;
			u = 100 * (dx + dy) / u;

			if (u >= 116)
				continue;

			StationData.shortTable[nextStation * 5] = (short)arrival;
			StationData.shortTable[nextStation * 5 + 1] = (short)totalKm;
			StationData.shortTable[nextStation * 5 + 2] = (short)n;
			StationData.shortTable[nextStation * 5 + 3] = (short)line;
			StationData.shortTable[nextStation * 5 + 4] = (short)departure;

			if (nextStation == destIndex)
			{
				// bestDistance updates on every improved destination label, but bestArrival only
				// when the window check below passes.
				bestDistance = StationData.shortTable[nextStation * 5 + 1];
				
				// odjezd z výchozí stanice nalezeného spojení
				int p = destIndex;
				// Walks the predecessors back to the origin; the last value stored is the
				// departure field of the station entered from the origin.
				int prevDep1 = 0;
				while (p != -1)
				{
					int pn = p;
					p = StationData.shortTable[pn * 5 + 2];
					if (p != -1)
						prevDep1 = StationData.shortTable[pn * 5 + 4];
				}
				if (arrival - prevDep1 <= searchWindow)
				{			
					bestArrival = arrival;

					synchronized (lock)
					{
						routeCount = 0;
						p = destIndex;
						
						// Copies from the destination back to the origin, five shorts per station:
						// station, line, arrival, departure from that station, km; each departure
						// is written into the slot of the following entry, the station it left
						// from.
						while (p != -1)
						{
							routeBuffer[routeCount * 5] = (short)p;
							routeBuffer[routeCount * 5 + 1] = StationData.shortTable[p * 5 + 3];
							routeBuffer[routeCount * 5 + 2] = StationData.shortTable[p * 5];
							routeBuffer[routeCount * 5 + 8] = StationData.shortTable[p * 5 + 4];
							routeBuffer[routeCount * 5 + 4] = StationData.shortTable[p * 5 + 1];
							p = StationData.shortTable[p * 5 + 2];
							routeCount++;
						}
						
						// The origin has no line or arrival of its own, so it takes the second
						// entry's line and an arrival of -1; the destination's departure is -1.
						routeBuffer[(routeCount - 1) * 5 + 1] = routeBuffer[(routeCount - 2) * 5 + 1];
						routeBuffer[(routeCount - 1) * 5 + 2] = -1;
						routeBuffer[3] = -1;
						// The origin entry's departure becomes the limit that later departures are
						// checked against.
						arrivalLimit = routeBuffer[routeCount * 5 - 2];
					}
					PathQueue.put(0, nextStation);
				}
			}
			else
			{
				// Priority is half of the squared map distance plus 64 times the minutes since the
				// start, e.g. 200 and 30 minutes give (200 + 1920) >> 1 = 1060.
				PathQueue.put((dx + dy + ((arrival - departureTime) << 6)) >> 1, nextStation);
			}
		}

		return true;
	}

	public static int routeCount;

	/**
	 * Puts the stored route in travel order, then merges legs where staying on one line is no
	 * longer and departs no earlier, and keeps only boarding stations plus the last station.
	 */
	public static void sortRoutes()
	{
		if (routeCount < 2)
			return;
		
		synchronized (lock)
		{		
			for (int t = 0; t < routeCount / 2; t++)
			{
				short tmp1 = routeBuffer[t * 5];
				routeBuffer[t * 5] = routeBuffer[(routeCount - t - 1) * 5];
				routeBuffer[(routeCount - t - 1) * 5] = tmp1;
				
				short tmp2 = routeBuffer[t * 5 + 1];
				routeBuffer[t * 5 + 1] = routeBuffer[(routeCount - t - 1) * 5 + 1];
				routeBuffer[(routeCount - t - 1) * 5 + 1] = tmp2;
				
				short tmp3 = routeBuffer[t * 5 + 2];
				routeBuffer[t * 5 + 2] = routeBuffer[(routeCount - t - 1) * 5 + 2];
				routeBuffer[(routeCount - t - 1) * 5 + 2] = tmp3;
				
				short tmp4 = routeBuffer[t * 5 + 3];
				routeBuffer[t * 5 + 3] = routeBuffer[(routeCount - t - 1) * 5 + 3];
				routeBuffer[(routeCount - t - 1) * 5 + 3] = tmp4;
				
				short tmp5 = routeBuffer[t * 5 + 4];
				routeBuffer[t * 5 + 4] = routeBuffer[(routeCount - t - 1) * 5 + 4];
				routeBuffer[(routeCount - t - 1) * 5 + 4] = tmp5;
			}
			
			// After reversal each entry held the line arriving at it; taking the next entry's line
			// makes it the line leaving it.
			for (int t = 0; t < routeCount - 1; t++)
				routeBuffer[t * 5 + 1] = routeBuffer[(t + 1) * 5 + 1];
				
			byte stopRecords[] = new byte[4000];

			for (int t1 = routeCount - 1; t1 > 0; t1--)
			{
				if (routeBuffer[t1 * 5 + 1] == routeBuffer[(t1 - 1) * 5 + 1])
					continue;
				
				int r = -1;
				// r ends as the earliest earlier route station where this entry's line also stops.
				for (int t2 = t1 - 1; t2 >= 0; t2--)
				{
					
					int stopIndex = StationData.findStopIndex(stopRecords, routeBuffer[t2 * 5], routeBuffer[t1 * 5 + 1]);
					if (stopIndex == -1)
						continue;
					
					r = t2;
				}
				if (r == -1)
					continue;
				
				int lineKm = StationData.lowDistanceSum(stopRecords, routeBuffer[t1 * 5 + 1], routeBuffer[r * 5], routeBuffer[t1 * 5]);
				int kmDiff = routeBuffer[t1 * 5 + 4] - routeBuffer[r * 5 + 4];
				int firstStop = StationData.findStopIndex(stopRecords, routeBuffer[r * 5], routeBuffer[t1 * 5 + 1]);
				int stopTime = (stopRecords[(firstStop << 3) + 2] & 0xff) + ((stopRecords[(firstStop << 3) + 3] & 0xf) << 8);
				
				// The switch is kept only if the line is no longer than the route between r and t1
				// and departs r no earlier than the route did.
				if (lineKm > kmDiff || stopTime < routeBuffer[r * 5 + 3])
					continue;
				
				for (int t2 = t1; t2 >= r; t2--)
					routeBuffer[t2 * 5 + 1] = routeBuffer[t1 * 5 + 1];
				
				// Later km totals drop by the distance saved.
				for (int t2 = t1; t2 < routeCount; t2++)
					routeBuffer[t2 * 5 + 4] -= kmDiff - lineKm;
				
				routeBuffer[r * 5 + 3] = (short)stopTime;
			}

			int o = 0;
			// Keeps the first entry, each entry whose line differs from the last one kept, and the
			// final entry; lines A, A, B, B, B keep entries 0, 2 and 4.
			for (int j = 1; j < routeCount; j++)
			{
				if (routeBuffer[j * 5 + 1] == routeBuffer[o * 5 + 1] && j != routeCount - 1)
					continue;
				
				o++;
				routeBuffer[o * 5] = routeBuffer[j * 5];
				routeBuffer[o * 5 + 1] = routeBuffer[j * 5 + 1];
				routeBuffer[o * 5 + 2] = routeBuffer[j * 5 + 2];
				routeBuffer[o * 5 + 3] = routeBuffer[j * 5 + 3];
				routeBuffer[o * 5 + 4] = routeBuffer[j * 5 + 4];
			}
			
			routeCount = o + 1;

			for (int pos = 1; pos < routeCount - 1; pos++)
			{
								
				if (routeBuffer[(pos - 1) * 5 + 1] == routeBuffer[pos * 5 + 1])
					continue;
				
				// The high 16 bits give the previous line's terminus; the stay-on option first
				// looks for that terminus further along the route.
				int targetStation = TimetableData.getRouteEnds(routeBuffer[(pos - 1) * 5 + 1]) >> 16;
				
				int k = pos + 1;
				while (k < routeCount)
				{
					if (routeBuffer[k * 5] == targetStation)
						break;
					
					k++;
				}
				
				if (k >= routeCount)
				{
					k = -1;
					// Failing that, it walks the previous line's later stops, and k ends at the
					// route entry matched for the last such stop found.
					for (int nextStop = StationData.findNextStop(stopRecords, routeBuffer[pos * 5], routeBuffer[(pos - 1) * 5 + 1]); nextStop != -1; nextStop = StationData.findNextStop(stopRecords, nextStop, routeBuffer[(pos - 1) * 5 + 1]))
						for (int later = pos + 1; later < routeCount; later++)
						{
							if (routeBuffer[later * 5] != nextStop)
								continue;
							
							k = later;
						}
				}
				
				if (k >= routeCount || k == -1)
					continue;
				
				// distanceSum returns the change station in its high 16 bits and the km along the
				// line in its low 16 bits.
				int sums = StationData.distanceSum(stopRecords, routeBuffer[(pos - 1) * 5 + 1], routeBuffer[pos * 5], routeBuffer[k * 5]);
				int changeStation = sums >> 16;
				int lineKm = sums & 0xffff;
				int kmDiff = routeBuffer[k * 5 + 4] - routeBuffer[pos * 5 + 4];
				int stopIdx = StationData.findStopIndex(stopRecords, changeStation, routeBuffer[(pos - 1) * 5 + 1]);
				int arrTime = ((stopRecords[(stopIdx << 3) + 3] & 0xf0) >> 4) + ((stopRecords[(stopIdx << 3) + 4] & 0xff) << 4);
				
				// Staying on is rejected if it is longer than the route's km or arrives less than
				// minTransfer before the departure from k.
				if (lineKm > kmDiff || arrTime + minTransfer > routeBuffer[k * 5 + 3])
					continue;
				
				for (int q = pos; q < k; q++)
					routeBuffer[q * 5 + 1] = routeBuffer[(pos - 1) * 5 + 1];
				
				for (int q = k; q < routeCount; q++)
					routeBuffer[q * 5 + 4] -= kmDiff - lineKm;
				
				routeBuffer[k * 5 + 2] = (short)arrTime;
			}
			
			int p = 0;
			for (int j = 1; j < routeCount; j++)
			{
				if (routeBuffer[j * 5 + 1] == routeBuffer[p * 5 + 1] && j != routeCount - 1)
					continue;
				
				p++;
				routeBuffer[p * 5] = routeBuffer[j * 5];
				routeBuffer[p * 5 + 1] = routeBuffer[j * 5 + 1];
				routeBuffer[p * 5 + 2] = routeBuffer[j * 5 + 2];
				routeBuffer[p * 5 + 3] = routeBuffer[j * 5 + 3];
				routeBuffer[p * 5 + 4] = routeBuffer[j * 5 + 4];
			}

			routeCount = p + 1;
		}
	}
	
	public static void restoreRoutes()
	{
		// Only a via-transfer search joins legs; an empty stored leg clears the current route.
		if (!Common.viaTransfer)
			return;
		
		if (Common.firstLeg.length == 0)
			routeCount = 0;
		if (Common.firstLeg.length == 0)
			return;
		if (routeCount == 0)
			return;
		if (routeBuffer.length == 0)
			return;
			
		int i = Common.firstLeg.length;
		
		// Shifts the current route right by firstLeg.length - 5 to make room; the stored route's
		// last entry overlaps the current first entry.
		for (int j = routeCount * 5 - 1; j >= 0; j--)
			routeBuffer[i + j - 5] = routeBuffer[j];

		// The shared transfer entry keeps the current route's fields but takes its arrival from
		// the stored leg.
		routeBuffer[i - 5 + 2] = Common.firstLeg[i - 5 + 2];
		
		for (int j = 0; j < i - 5; j++)
			routeBuffer[j] = Common.firstLeg[j];

		// For example, a stored leg of three entries and a current route of four give six entries.
		routeCount += i / 5 - 1;
	}
}
