/*
 * Reads the station tables bundled as resources and answers queries about stations and the trains
 * stopping at them. init loads /stanice, four bytes per station, whose first two give that
 * station's record count; station names come through a lazily loaded index (/idxs) and small text
 * files under /ns/, with a 20-entry cache of recent names. Each station's departures are 8-byte
 * records stored four stations to a file, and readRecords finds a station's slice by skipping the
 * records of the stations before it in its file. The route helpers walk a train from stop to stop
 * by following the next-station field of its record at each station, reading one record file per
 * step.
 */
package timetable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StationData {

    private static byte[] nameIndexBytes; // 3 bytes per station: name position (LE16) + name length
    public static int stationCount;       // number of stations
    public static byte[] stationBytes;    // 4 bytes per station; the first two hold the record count (LE16)
    public static short[] shortTable;

    private static short[] cellTable;       // 26x26 table of the cached /abc/ file
    private static int loadedFileId = -1;   // id of the cached /abc/ file

    private static boolean indexLoaded;
    private static int[] recentIds;         // ring buffer of recently resolved station ids
    private static String[] recentNames;
    private static int recentNext = 0;

    public static byte[] scratchBuffer; // 4000-byte generic buffer

    /**
     * Must run before the other methods, which all index stationBytes by station id.
     */
    public static void init() throws IOException {
        // Holds 500 records of 8 bytes, so indexAtTime and arrivalAt need stations with at most
        // 500 departures.
        scratchBuffer = new byte[4000];

        InputStream in = new String().getClass().getResourceAsStream("/stanice");
        // The whole resource length is taken from available(), four bytes per station.
        stationCount = in.available() >> 2;
        stationBytes = new byte[stationCount << 2];
        in.read(stationBytes);
        in.close();

        cellTable = new short[26 * 26];
        indexLoaded = false;
        recentIds = new int[20];
        recentNames = new String[20];
        for (int i = 0; i < 20; i++) {
            // -1 marks a slot of the name cache that has not been filled yet.
            recentIds[i] = -1;
        }
    }

    public static void release() {
        // Drops only the name index; the next uncached stationName reloads it, while the recent
        // names stay cached.
        nameIndexBytes = null;
        indexLoaded = false;
        System.gc();
    }

    // Returns an entry of the 26x26 table from /abc/<fileId>, loading the file if it is not cached
    public static int loadCell(int fileId, int col, int row) {
        // Only one /abc/ file is cached, so alternating between two file ids rereads the file on
        // every switch.
        if (fileId != loadedFileId) {
            String path = "/abc/" + Integer.toString(fileId);
            try {
                InputStream in = new String().getClass().getResourceAsStream(path);

                // 676 little-endian shorts make up the 26 by 26 table.
                for (int i = 0; i < 676; i++) {
                    int lo = in.read() & 0xFF;
                    int hi = in.read() & 0xFF;
                    cellTable[i] = (short) (lo + (hi << 8));
                }
                in.close();
            } catch (Exception ignored) {
            }
            loadedFileId = fileId;
        }
        return cellTable[26 * col + row];
    }

    public static String stationName(int stationId) {
        // An id past the last station gives an empty name.
        if (stationId >= stationCount) {
            return "";
        }

        int i = 19;
        // Searches the recent-name cache from the top slot down; a hit returns the same String
        // instance as before.
        while (i >= 0 && recentIds[i] != stationId) {
            i--;
        }

        if (i != -1) {
            return recentNames[i];
        }

        if (!indexLoaded) {
            try {
                InputStream in = new String().getClass().getResourceAsStream("/idxs");
                nameIndexBytes = new byte[stationCount * 3];
                in.read(nameIndexBytes);
                in.close();
                indexLoaded = true;
            } catch (Exception ignored) {
            }
        }

        // The 16-bit start splits into file and offset: start 786 (0x312) reads file /ns/3 after
        // skipping 18 bytes.
        int nameStart = (nameIndexBytes[stationId * 3] & 0xFF) +
                       ((nameIndexBytes[stationId * 3 + 1] & 0xFF) << 8);
        int len = nameIndexBytes[stationId * 3 + 2] & 0xFF;
        char[] name = new char[len];

        String path = "/ns/" + Integer.toString(nameStart >> 8);
        InputStream in = new String().getClass().getResourceAsStream(path);
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // The skip counts raw bytes, while len counts UTF-8-decoded characters.
            in.skip(nameStart & 0xFF);
            for (int k = 0; k < len; k++) {
                name[k] = (char)reader.read();
            }
            reader.close();
        } catch (Exception ignored) {
        }

        String result = new String(name);
        // Advances before storing, wrapping at 20, so each new name overwrites the oldest cached
        // one.
        recentNext++;
        if (recentNext >= 20) {
            recentNext -= 20;
        }
        recentIds[recentNext] = stationId;
        recentNames[recentNext] = result;
        return result;
    }

    public static int readRecords(byte[] out, int stationId) {
        // Four stations share a file: station 1234 is read from /s12/8, as 1234 % 100 = 34 and 34
        // / 4 = 8.
        String path = "/s" + Integer.toString(stationId / 100) + '/' +
                     Integer.toString(stationId % 100 / 4);
        int recordCount = 0;

        try {
            InputStream in = new String().getClass().getResourceAsStream(path);
            int group = stationId & 3;
            // Adds up the record counts of the stations before this one in its file; for 1234
            // (group 2) those are 1232 and 1233, and their records are skipped at 8 bytes each.
            while (group > 0) {
                group--;
                recordCount += stationBytes[((stationId & 0xFFFFFC) + group << 2)] & 0xFF;
                recordCount += (stationBytes[((stationId & 0xFFFFFC) + group << 2) + 1] & 0xFF) << 8;
            }

            if (recordCount > 0) {
                in.skip(recordCount << 3);
            }

            // The return value and the bytes read are this station's own count; out must hold
            // count * 8 bytes.
            recordCount = stationBytes[stationId << 2] & 0xFF;
            recordCount += (stationBytes[(stationId << 2) + 1] & 0xFF) << 8;
            in.read(out, 0, recordCount << 3);
            in.close();
        } catch (Exception ignored) {
        }

        return recordCount;
    }

    /**
     * Allocates exactly count * 8 bytes, so a station with no departures gives an empty array.
     */
    public static byte[] loadRecords(int stationId) {
        int count = (stationBytes[stationId << 2] & 0xFF) +
                   ((stationBytes[(stationId << 2) + 1] & 0xFF) << 8);
        byte[] records = new byte[count << 3];
        readRecords(records, stationId);
        return records;
    }

    public static int nextStop(int stationId, int trainIndex) {
        int count = (stationBytes[stationId << 2] & 0xFF) +
                   ((stationBytes[(stationId << 2) + 1] & 0xFF) << 8);
        // At least one record's room, as findNextStop reads the first record before the count.
        byte[] records = new byte[jVlaky2009.max(count, 1) << 3];
        return findNextStop(records, stationId, trainIndex);
    }

    // Find the next stop for a train starting at stationId (forward search)
    public static int findNextStop(byte[] records, int stationId, int trainIndex) {
        int recordCount = readRecords(records, stationId);
        int idx = 0;
        // The first record's train id is read before the count is checked, which is why nextStop
        // sizes the buffer to at least one record.
        int trainId = (records[5] & 0xFF) + ((records[6] & 0xFF) << 8);

        // A linear search for the first record whose train id matches.
        while (idx < recordCount && trainId != trainIndex) {
            idx++;
            if (idx < recordCount) {
                trainId = (records[(idx << 3) + 5] & 0xFF) + ((records[(idx << 3) + 6] & 0xFF) << 8);
            }
        }

        int nextStation = -1;
        if (idx < recordCount) {
            nextStation = (records[idx << 3] & 0xFF) + ((records[(idx << 3) + 1] & 0xF) << 8);
        }

        // -1 both when the train has no record here and when its record points back to this
        // station, the end of its route.
        return nextStation == stationId ? -1 : nextStation;
    }

    public static int stopIndex(int stationId, int trainIndex) {
        int count = (stationBytes[stationId << 2] & 0xFF) +
                   ((stationBytes[(stationId << 2) + 1] & 0xFF) << 8);
        byte[] records = new byte[jVlaky2009.max(count, 1) << 3];
        return findStopIndex(records, stationId, trainIndex);
    }

    // Find which record index corresponds to a train at a given station
    public static int findStopIndex(byte[] records, int stationId, int trainIndex) {
        int recordCount = readRecords(records, stationId);
        int idx = 0;
        int trainId = (records[5] & 0xFF) + ((records[6] & 0xFF) << 8);

        while (idx < recordCount && trainId != trainIndex) {
            idx++;
            if (idx < recordCount) {
                trainId = (records[(idx << 3) + 5] & 0xFF) + ((records[(idx << 3) + 6] & 0xFF) << 8);
            }
        }

        return idx < recordCount ? idx : -1;
    }

    /**
     * Counts hops from startStation by following nextStop: for a route A, B, C, stepsBetween(C,
     * train, A) is 2, and -1 if the route ends before target.
     */
    public static int stepsBetween(int target, int trainIndex, int startStation) {
        int steps = 0;
        int current = startStation;

        while (current != -1 && current != target) {
            int next = nextStop(current, trainIndex);
            steps++;
            current = next;
        }

        return current == target ? steps : -1;
    }

    // Find the record index for a station given a target time
    public static int indexAtTime(int stationId, int targetTime) {
        // Shares scratchBuffer with arrivalAt, so its contents change after either call.
        byte[] records = StationData.scratchBuffer;
        int recordCount = readRecords(records, stationId);
        int idx = 0;
        int time = (records[2] & 0xFF) + ((records[3] & 0xF) << 8);

        // Times are compared modulo 1440 minutes, so a stored 1450 counts as 10.
        while (idx < recordCount && time % 1440 < targetTime) {
            idx++;
            if (idx < recordCount) {
                time = (records[(idx << 3) + 2] & 0xFF) + ((records[(idx << 3) + 3] & 0xF) << 8);
            }
        }

        // If every record is earlier than targetTime, the first record is returned instead.
        return idx < recordCount ? idx : 0;
    }

    public static int distanceSum(byte[] records, int trainIndex, int stationId, int startStation) {
        int distance = 0;
        int lastStation = stationId;
        // The same records buffer is refilled at each step by findStopIndex.
        int record = findStopIndex(records, stationId, trainIndex);

        while (record != -1 && stationId != startStation && stationId != -1) {
            // A 12-bit distance: byte 7 plus the high nibble of byte 1 as bits 8 to 11.
            int km = (records[(record << 3) + 7] & 0xFF) + ((records[(record << 3) + 1] & 0xF0) << 4);
            distance += km;
            lastStation = stationId;
            stationId = (records[record << 3] & 0xFF) + ((records[(record << 3) + 1] & 0xF) << 8);
            // A record pointing back to its own station ends the route.
            if (stationId == lastStation) {
                break;
            }
            record = findStopIndex(records, stationId, trainIndex);
        }

        // Packs the summed distance into the low 16 bits and the last station summed into the
        // upper half; lowDistanceSum keeps only the distance.
        return distance + (lastStation << 16);
    }

    public static int arrivalAt(int trainIndex, int stationId) {
        // The walk starts at the lower half of the train's route ends and follows the train toward
        // stationId.
        int station = TimetableData.getRouteEnds(trainIndex) & 0xFFFF;
        int arrival = 0;
        int lastStation = 0;
        int record = findStopIndex(scratchBuffer, station, trainIndex);

        while (record != -1 && station != -1 && stationId != station) {
            lastStation = record;
            int rec = scratchBuffer[(record << 3) + 3] & 0xF0;
            // A 12-bit value from the high nibble of byte 3 and all of byte 4; when the loop stops
            // it holds the value from the record of the stop before stationId.
            arrival = (rec >> 4) + ((scratchBuffer[(record << 3) + 4] & 0xFF) << 4);
            int next = (scratchBuffer[record << 3] & 0xFF) +
                     ((scratchBuffer[(record << 3) + 1] & 0xF) << 8);
            // A record pointing back to its own station ends the route.
            if (next == station) {
                break;
            }
            station = next;
            record = findStopIndex(scratchBuffer, station, trainIndex);
        }

        // The upper half holds the last record index, not a station id as in distanceSum.
        return arrival + (lastStation << 16);
    }

    public static int lowDistanceSum(byte[] records, int trainIndex, int stationId, int startStation) {
        return distanceSum(records, trainIndex, stationId, startStation) & 0xFFFF;
    }
}
