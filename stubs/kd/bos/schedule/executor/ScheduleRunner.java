// Stand-in for the platform's scheduler (see README): creates the task named in the first argument
// and runs it once.
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class ScheduleRunner {
    public static void main(String[] args) throws Exception {
        String taskClass = args.length > 0 ? args[0] : "kd.fi.iep.task.ClearDayLogTask";
        AbstractTask task = (AbstractTask)Class.forName(taskClass).getDeclaredConstructor().newInstance();
        task.execute(new RequestContext(), new HashMap<>());
    }
}
