/*
 * Measures the milliseconds between the two latest recordTime calls, held on a stack whose top is
 * the newest stamp.
 */
package delicacy.date.util;

import java.util.Stack;

public class TimeSpanCalculator
{

    public void recordTime()
    {
        timeStack.push(System.currentTimeMillis());
    }

    /**
     *
     * @return the milliseconds
     */
    public long getLastTime()
    {
        if (timeStack.size() < 2)
        {
           return 0;
        }
        long time1 = timeStack.pop();
        long time0 = timeStack.pop();

        long result = time1 - time0;
        // Only the later stamp is pushed back: stamps 100 and 250 return 150 and leave just 250,
        // so the next call returns 0.
        timeStack.push(time1);
        return result;
    }

    private final Stack<Long> timeStack = new Stack<>();
}
