/*
 * Splits a character stream into lines like BufferedReader.readLine, and records in lineCharCount
 * how many raw characters each returned line used, counting its line breaks and skipped NUL
 * characters.
 */
package txtreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class LineCountingReader extends BufferedReader {
    int lineCharCount = 0;
    private StringBuilder lineBuffer = new StringBuilder();

    public LineCountingReader(Reader reader) {
        super(reader);
    }

    /**
     * A line ends at the first character after a run of \r and \n, and that character is kept in
     * lineBuffer to start the next line, so blank lines after a line fold into its count. For
     * "ab\r\nc", the first call returns "ab" with lineCharCount 2 + 2 = 4, and the second returns
     * "c" with 1 at end of stream.
     */
    @Override
    public final String readLine() throws IOException {
        lineCharCount = 0;
        int n = 0;
        int nulCount = 0;
        while (true) {
            final int i = read();
            if (i == -1) {
                if (lineBuffer.length() > 0 && lineCharCount <= 1999) {
                    String s = lineBuffer.toString();
                    lineCharCount = s.length() + nulCount;
                    lineBuffer = new StringBuilder(80);
                    return s;
                }
                return null;
            }

            final char c = (char) i;
            // NUL characters are dropped from the text but still counted, so offsets match the raw
            // stream.
            if (c == '\0') {
                nulCount++;
                continue;
            }
            if (c == '\r' || c == '\n') {
                n++;
            }

            if (n != 0) {
                if (c != '\r' && c != '\n') {
                    // the line length includes the line breaks that ended it
                    String s = lineBuffer.toString();
                    lineCharCount = n + s.length() + nulCount;

                    lineBuffer = new StringBuilder(80);
                    lineBuffer.append(c);

                    return s;
                }
            } else {
                lineCharCount = lineBuffer.length();
                lineBuffer.append(c);
            }
            // Text with no break is cut into pieces: lineCharCount holds the buffer length from
            // before the newest character, so a piece is returned once 2000 characters were
            // buffered, giving 2001.
            if (lineCharCount > 1999 && n == 0) {
                String s = lineBuffer.toString();
                lineCharCount = s.length() + nulCount;
                lineBuffer = new StringBuilder(80);
                return s;
            }
        }
    }
}
