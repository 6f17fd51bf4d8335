package oracle.cloud.storage.exception;

import java.util.Arrays;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Drops the frames from the top of the stack trace down to and including the first frame of
     * the named method, so that the trace starts at its caller. Without such a frame the trace is
     * kept.
     */
    public static void trimStackTrace(final Throwable throwable, final String methodName) {
        final StackTraceElement[] trace = throwable.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getMethodName().equals(methodName)) {
                throwable.setStackTrace(Arrays.copyOfRange(trace, i + 1, trace.length));
                return;
            }
        }
    }

}
