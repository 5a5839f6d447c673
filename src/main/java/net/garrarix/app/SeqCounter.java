/*
 * Thread-safe sequence counter that cycles through 1 to 9999 and then 0, and compares numbers in
 * wrapped order.
 */
package net.garrarix.app;

class SeqCounter {
    int value;

    SeqCounter() {
        this.value = 0;
    }
    // Difference of two sequence numbers that wrap around at 10000.
    static int wrappedDiff(int i, int j) {
        int diff = i - j;
        // Results fall in -5000..4999; for example, wrappedDiff(2, 9998) is -9996 + 10000 = 4.
        if (diff >= 5000) {
            return diff - 10000;
        } else if (diff < -5000) {
            return diff + 10000;
        } else {
            return diff;
        }
    }
    synchronized boolean isBefore(int seqNum) {
        // True when the current value is behind seqNum; value 9998 against 2 gives -4.
        return wrappedDiff(this.value, seqNum) < 0;
    }
    synchronized int next() {
        // Starts at 0, so the first call returns 1; after 9999 it returns 0.
        this.value = this.value == 9999 ? 0 : this.value + 1;
        return this.value;
    }
    synchronized int current() {
        return this.value;
    }
}
