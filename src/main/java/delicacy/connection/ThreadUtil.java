/*
 * Finds threads by walking from the topmost ThreadGroup. ConnectionCheckTask uses it to decide
 * which worker threads should hold a connection and whether a thread is still alive. The logging
 * helpers print the whole group tree.
 */
package delicacy.connection;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ThreadUtil {
    private static final Logger __logger = Logger.getLogger(ThreadUtil.class);
    public static final ThreadLocal currentRequest = new ThreadLocal();
    
    public static ThreadGroup getTopGroup() {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        // Climbs parent links to the group that has no parent.
        while (tg.getParent() != null) {
            tg = tg.getParent();
        }
        return tg;
    }
    
    public static void printThreadGroups(StringBuilder out,ThreadGroup root,int level) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0;i < level;i++) {
            indent.append("\t");
        }        
        out.append(String.format("%2$s%1$s\n", root.getName(),indent.toString()));

        // activeCount is only an estimate, so 10 extra slots leave room for threads that start
        // while the group is being enumerated.
        Thread[] threads = new Thread[root.activeCount() + 10];
        // false lists only this group's own threads, and the recursion below visits each subgroup
        // one tab deeper.
        int numThread = root.enumerate(threads, false);
        indent.append("\t");
        for (int i = 0; i < numThread; i++) {
            out.append(String.format("%3$sThread Name = [%1$s], ID = [%2$d]\n", threads[i].getName(), threads[i].getId(),indent.toString()));
        }
        
        ThreadGroup[] tgs = new ThreadGroup[root.activeGroupCount() + 10];
        int numGroups = root.enumerate(tgs, false);
        for (int i = 0; i < numGroups; i++) {
            printThreadGroups(out, tgs[i], level+1);
        }
    }
    
    public static List<Thread> getNamedThreads(String...name) {
        List<Thread> result = new ArrayList<>();
        ThreadGroup root = getTopGroup();       
        Thread[] threads = new Thread[root.activeCount() + 10];
        // The one-argument enumerate includes every subgroup, so this covers all threads under the
        // root.
        int numThreads = root.enumerate(threads);
        for (int i = 0; i < numThreads; i++) {
            for (String prefix : name) {
                // "pool-2-thread-5" matches because "5" follows the last '-', while
                // "delicacy-main" does not. The break adds a thread only once even if several
                // prefixes match it.
                if (threads[i].getName().startsWith(prefix)) {
                    // name must end with -<number>
                    int idx = threads[i].getName().lastIndexOf('-');
                    if (idx != -1) {
                        String poolNo = threads[i].getName().substring(idx + 1);
                        if (isNumeric(poolNo)) {
                            result.add(threads[i]);
                            break;
                        }
                    }
                }
            }
        }        
        return result;
    }
    
    /**
     * The empty string counts as numeric, so a name ending in '-' also matches in getNamedThreads.
     */
    public static boolean isNumeric(String str) {
        int i = str.length();
        while(--i >= 0) {
            if(!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
            return true;
    }
    
    /**
     * Only an exact name match counts.
     */
    public static boolean isNamedThreadExist(String name) {
        ThreadGroup root = getTopGroup();       
        Thread[] threads = new Thread[root.activeCount() + 10];
        int numThreads = root.enumerate(threads);
        for (int i = 0; i < numThreads; i++) {
            if (threads[i].getName().equals(name)) {
                return true;
            }
        }        
        return false;
    }    
    
    public static void printAllThread() {
        try {
            StringBuilder out = new StringBuilder();
            printThreadGroups(out, getTopGroup(), 0);
            __logger.info(out.toString());
        }
        catch(Exception ex) {
            __logger.debug(ex.getMessage());
        }
    }
}
