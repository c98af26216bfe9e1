// Stand-in for the platform's RequestContext (see README): what the scheduler hands a task.
package kd.bos.context;

public class RequestContext {
}
