// Stand-in for the platform's LogFactory (see README).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(String name) {
        return new Log(name);
    }
}
