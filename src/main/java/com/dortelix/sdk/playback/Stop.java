/*
 * Describes one media segment with a URI, an optional title, a duration, a sequence number, an
 * optional date string and an optional byte range, all held in final fields set by a
 * package-private constructor. Two segments are equal when their URI and sequence number match,
 * and hashCode combines the same two values.
 */
package com.dortelix.sdk.playback;

import java.util.Arrays;

public final class Stop implements Link
    {
        public final double duration;
        public final int sequenceNumber;
        private final String title;
        private final String dateString;
        private final String uri;
        private final int[] byteRange;

        Stop(String uri, String title, double duration,
                int mediaSequenceNumber, String dateString, int rangeOffset,
                int rangeLength)
        {
            this.uri = uri;
            this.title = title;
            this.duration = duration;
            this.sequenceNumber = mediaSequenceNumber;
            this.dateString = dateString;
            // A negative length means no range and leaves byteRange null; otherwise it holds
            // offset then length, so offset 100 and length 50 give [100, 50].
            this.byteRange = rangeLength < 0 ? null : new int[]
            { rangeOffset, rangeLength };
        }

        @Override
        public String getUri()
        {
            return uri;
        }

        @Override
        public String toString()
        {
            // A null title, date or range is left out of the text.
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName());
            sb.append(": uri:" + uri);
            if (title != null)
                sb.append(",title:" + title);
            sb.append(",duration:" + duration);
            sb.append(",mediaSequenceNumber:" + sequenceNumber);
            if (dateString != null)
                sb.append(",dateString:" + dateString);
            if (byteRange != null)
                sb.append(",byteRange:" + Arrays.toString(byteRange));

            return sb.toString();
        }

        @Override
        public boolean equals(Object obj)
        {
            // Title, duration, date and range have no effect on equality.
            return (obj instanceof Stop
                        && uri.equals(((Stop) obj).uri) && sequenceNumber == ((Stop) obj).sequenceNumber);
        }

        @Override
        public int hashCode()
        {
            // Uses the same fields as equals; for example, sequence 7 gives 31 times the URI hash
            // plus 7.
            return 31 * (uri == null ? 0 : uri.hashCode()) + sequenceNumber;
        }

    }
