package ads;

/** The StartApp network's app id (a placeholder). */
public class StartAppIds {
    public static final String appId = "000000000";
}
