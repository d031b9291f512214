package in.mellavo.common.flutter;

import java.util.LinkedList;

/**
 * Holds the messages sent to an engine before its operator exists. processQueue hands them to the
 * operator and empties the queue. A critical message (the config) goes ahead of every non-critical
 * one, behind the critical ones queued before it; the rest keep the order they were added in.
 */
public class FlutterChannelCriticalQueue {
    private final LinkedList<CriticalInfo> queue = new LinkedList<>();
    private int criticalCount = 0;

    public synchronized void addToQueue(String params, boolean isActivity, boolean critical) {
        if (critical) {
            queue.add(criticalCount++, new CriticalInfo(params, isActivity));
        } else {
            queue.add(new CriticalInfo(params, isActivity));
        }
    }

    public void processQueue(QueueProcessor processor) {
        while (true) {
            CriticalInfo info;
            synchronized (this) {
                info = queue.poll();
                if (info == null) {
                    criticalCount = 0;
                    return;
                }
                if (criticalCount > 0) {
                    criticalCount--;
                }
            }
            processor.process(info);
        }
    }

    public interface QueueProcessor {
        void process(CriticalInfo info);
    }

    public static class CriticalInfo {
        public final String params;
        public final boolean isActivity;

        public CriticalInfo(String params, boolean isActivity) {
            this.params = params;
            this.isActivity = isActivity;
        }
    }
}
