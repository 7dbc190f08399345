package ads;

/** The Facebook Audience Network placement id (a placeholder). */
public class FacebookIds {
    public static final String placementId = "000000000000000_000000000000000";
}
