package timetable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads timetable data: train records, name index, train names and route entries.
 * Data is stored in resource files: vlaky (records), idxv (name index), nv (names), v (routes).
 */
public final class TimetableData
{

    // Name index: 3 bytes per train
    private static byte[] indexData;
    // Number of train records
    public static int count;

    // Raw timetable records (3 bytes each)
    public static byte[] recordData;

    // Whether the index has been loaded
    private static boolean indexLoaded;

    /**
     * Loads the main timetable records from the "vlaky" resource file.
     * Each record is 3 bytes.
     */
    public static void loadRecords() throws IOException
    {
        InputStream stream = new String().getClass().getResourceAsStream("/vlaky");
        // Record count is taken from available(), so a stream reporting less than its full length
        // yields fewer records.
        count = stream.available() / 3;
        recordData = new byte[count * 3];
        // A single read() may return fewer bytes than requested; the remainder stays zero.
        stream.read(recordData);
        stream.close();
        indexLoaded = false;
    }

    /**
     * Pre-loads the train number index from the "idxv" file.
     */
    public static void loadIndex()
    {
        if (indexLoaded) return;

        try
        {
            InputStream stream = new String().getClass().getResourceAsStream("/idxv");
            // The index is sized from count, so loadRecords must run first or this array is empty.
            indexData = new byte[count * 3];
            stream.read(indexData);
            stream.close();
            indexLoaded = true;
        }
        catch (Exception e)
        {
            // Index stays unloaded
        }
    }

    /**
     * Returns the train label string (type abbreviation + name) at the given index.
     */
    public static String trainLabel(int index)
    {
        return new StringBuffer().append(Common.trainTypes[recordData[index * 3] & 7]).append(' ').append(getTrainName(index)).toString();
    }

    /**
     * Returns the train number for the given index.
     */
    public static int getTrainNumber(int index)
    {
        if (!indexLoaded) loadIndex();

        // The first two bytes form a little-endian position; the top bit marks a number stored in
        // place of a name.
        int pos = (indexData[index * 3] & 255) + ((indexData[index * 3 + 1] & 255) << 8);
        int nameLen = indexData[index * 3 + 2] & 255;
        if (pos >= 32768)
        {
            // Number encoded directly in position + nameLen fields
            return (pos & 32767) + (nameLen << 15);
        }
        else
        {
            // Parse number from display name (format: "8098 Name")
            String name = getTrainName(index);
            // Names are expected to start with the number then a space; a name with no space makes
            // substring throw.
            return Integer.parseInt(name.substring(0, name.indexOf(" ")));
        }
    }

    /**
     * Returns the train name (without type prefix) for the given index.
     * Loads from the /nv/ resources on demand.
     */
    public static String getTrainName(int index)
    {
        if (!indexLoaded) loadIndex();

        int pos = (indexData[index * 3] & 255) + ((indexData[index * 3 + 1] & 255) << 8);
        int nameLen = indexData[index * 3 + 2] & 255;
        if (pos >= 32768)
        {
            return Integer.toString((pos & 32767) + (nameLen << 15));
        }
        if (index > count || nameLen == 0) return "";

        // Read the name from the names resource
        String res = "";
        // Names are split into 512-byte files: pos >> 9 picks the file, pos & 511 the offset, so
        // pos 1300 reads file 2 at 276.
        String fileName = new StringBuffer().append("/nv/").append(Integer.toString(pos >> 9)).toString();
        InputStream stream = new String().getClass().getResourceAsStream(fileName);
        try
        {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            // The skip is on the raw stream, so it counts bytes, while nameLen counts decoded
            // characters.
            stream.skip(pos & 511);
            char[] chars = new char[nameLen];
            for (int i = 0; i < nameLen; i++) chars[i] = (char) reader.read();
            res = new String(chars);
            reader.close();
        }
        catch (Exception ignored) { }
        return res;
    }

    /**
     * Returns the route entry for a given train from the /v/ resources: its first station in the
     * low 16 bits and its last station in the high 16 bits.
     * The entries are stored in files of 128 trains each, with 4 bytes per entry.
     */
    public static int getRouteEnds(int index)
    {
        // 128 entries per file at 4 bytes each; index 300 reads file 2, bytes 176..179.
        String file = "/v/" + Integer.toString(index >> 7);
        int ends = 0;
        try
        {
            InputStream stream = new String().getClass().getResourceAsStream(file);
            stream.skip((index & 127) << 2);  // Skip to the entry (4 bytes per entry)
            ends = stream.read() & 255;
            ends += (stream.read() & 255) << 8;
            ends += (stream.read() & 255) << 16;
            // Little-endian 32-bit value; a failed read leaves 0 or partial bytes.
            ends += (stream.read() & 255) << 24;
            stream.close();
        }
        catch (Exception ignored) { }
        return ends;
    }
}
