/*
 * Wraps an InputStream so that skip keeps calling the wrapped stream's skip until n bytes are
 * passed. When a call skips nothing, it reads one byte to tell end of stream from a stall.
 */
package com.br.belreren;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {

    protected FlushedInputStream(InputStream inputStream){
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException{
        long totalBytesSkipped = 0L;

        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);

            // A read of -1 ends the loop, so the returned count can be below n.
            if (bytesSkipped == 0L) {
                int bytes = read();

                if (bytes < 0) {
                    break; // we reached EOF
                } else {
                    bytesSkipped = 1; // we read one byte
                }
            }
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}
