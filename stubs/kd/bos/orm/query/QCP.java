// Stand-in for the platform's filter compare operators (see README), as SQL operators.
package kd.bos.orm.query;

public class QCP {
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String equals = "=";
}
