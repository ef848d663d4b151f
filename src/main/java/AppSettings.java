/*
 * Reads the application's launch properties once per loadSettings call and turns them into static
 * settings, several of which are pushed straight into GameCanvas static fields (visibility
 * handling, idle limit, screen size, double buffering, key release and the key translation map).
 * Each value goes through readProperty, which trims it and falls back to a default, and through
 * parseFlag when it is a boolean. Numeric properties are parsed with Integer.parseInt. Only the
 * final key-translation step catches exceptions, so a malformed number earlier in loadSettings
 * propagates to the caller.
 */
import java.util.Vector;

public final class AppSettings
{
    private static String releaseAllKeysKey = "Glu-Release-All-Keys";
    private static String keyTransKey = "Glu-Key-Trans";
    private static String softkeyReverseKey = "Glu-Softkey-Reverse";
    private static String wapTypeKey = "Glu-Wap-Type";
    private static String upsellEnabledKey = "Glu-Upsell-Enabled";
    private static String upsellUrlKey = "Glu-Upsell-URL";
    private static String ignoreNotifyKey = "Glu-Ignore-Notify";
    private static String wapMenuKey = "Glu-Wap-Menu";
    private static String canvasVarianceKey = "Glu-Canvas-Variance";
    private static String idleThresholdKey = "Glu-Idle-Threshold";
    private static String demoGameLimitKey = "Glu-Demo-Game-Limit";
    private static String demoPlayLimitKey = "Glu-Demo-Play-Limit";
    private static String demoTimeLimitKey = "Glu-Demo-Time-Limit";
    public static boolean demoGameLimited = false;
    public static boolean demoPlayLimited = false;
    public static boolean demoTimeLimited = false;
    private static String useDoubleBufferKey = "Glu-Use-Double-Buffer";
    private static String leftKeyCodeKey = "Glu-Left-Key-Code";
    private static String rightKeyCodeKey = "Glu-Right-Key-Code";
    private static String cheatsEnableKey = "Glu-Cheats-Enable";
    public static int leftKeyCode = 0;
    public static int rightKeyCode = 0;
    private static int canvasVariance = 0;
    private static String upsellUrl = null;
    private static boolean upsellEnabled = false;
    public static int wapType = 0;
    public static int demoGameLimit = -1;
    public static int demoPlayLimit = -1;
    public static int demoTimeLimit = -1;
    private static int idleThreshold = 0;
    private static boolean ignoreNotify = false;
    public static boolean softkeyReverse = false;
    private static boolean useDoubleBuffer = false;
    public static boolean cheatsEnabled = false;

    public static void loadSettings()
    {
        String keyTransValue;
        // The default "0" keeps parseInt from seeing null; a present but non-numeric value throws
        // NumberFormatException out of loadSettings.
        wapType = Integer.parseInt(readProperty(wapTypeKey, "0"));

        // Upsell is only considered for a nonzero wapType, and an enabled flag without a URL
        // property is forced back to disabled.
        if (wapType != 0)
        {
            upsellEnabled = parseFlag(readProperty(upsellEnabledKey, null));
            if (upsellEnabled)
                upsellUrl = readProperty(upsellUrlKey, null);
        
            if (upsellUrl == null)
                upsellEnabled = false;
        }

        readProperty(wapMenuKey, null);
        softkeyReverse = parseFlag(readProperty(softkeyReverseKey, null));
        // The chained assignment stores the flag both locally and in GameCanvas; a missing
        // property yields null, which parseFlag treats as false.
        GameCanvas.ignoreVisibility = ignoreNotify = parseFlag(readProperty(ignoreNotifyKey, null));
        GameCanvas.idleLimit = idleThreshold = Integer.parseInt(readProperty(idleThresholdKey, "0"));
        canvasVariance = Integer.parseInt(readProperty(canvasVarianceKey, "0"));
        GameCanvas.screenWidth = 176;
        // Width is fixed and only the height is adjusted, e.g. a variance of -10 gives a 176 by
        // 198 canvas.
        GameCanvas.screenHeight = 208 + canvasVariance;
        // Without properties, the left key defaults to -6 and the right key to -7.
        leftKeyCode = Integer.parseInt(readProperty(leftKeyCodeKey, "-6"));
        rightKeyCode = Integer.parseInt(readProperty(rightKeyCodeKey, "-7"));

        String doubleBufferStr = readProperty(useDoubleBufferKey, "false");

        // Unlike parseFlag, only the exact text "true" turns double buffering on here; "1" does
        // not.
        if(doubleBufferStr.equals("true"))
        {
            useDoubleBuffer = true;
        }

        GameCanvas.offscreen = useDoubleBuffer;
        cheatsEnabled = parseFlag(readProperty(cheatsEnableKey, null));
        demoGameLimit = Integer.parseInt(readProperty(demoGameLimitKey, "-1"));
        // Any value below 1, including the -1 default, means no limit, e.g. a value of 3 sets
        // demoGameLimited and keeps 3 as the limit.
        if(demoGameLimit < 1)
            demoGameLimited = false;
        else
            demoGameLimited = true;
        demoPlayLimit = Integer.parseInt(readProperty(demoPlayLimitKey, "-1"));
        if(demoPlayLimit < 1)
            demoPlayLimited = false;
        else
            demoPlayLimited = true;
        demoTimeLimit = Integer.parseInt(readProperty(demoTimeLimitKey, "-1"));
        if(demoTimeLimit < 1)
            demoTimeLimited = false;
        else
            demoTimeLimited = true;
        GameCanvas.releaseAllKeys = parseFlag(readProperty(releaseAllKeysKey, null));

        // An absent or empty property leaves GameCanvas.keyMap and keyMapEnabled untouched.
        if((keyTransValue = readProperty(keyTransKey, null)) != null && !keyTransValue.equals(""))
            try
            {
                // split the space separated list of key codes
                Vector parts = new Vector();
                int startIndex;
                int spaceIndex;
                // Splits on single spaces, e.g. "-6 35 -7 42" gives four tokens; two spaces in a
                // row produce an empty token that makes parseInt throw.
                for(startIndex = 0; (spaceIndex = keyTransValue.indexOf(' ', startIndex)) != -1; startIndex = spaceIndex + 1)
                    parts.addElement(keyTransValue.substring(startIndex, spaceIndex));

                parts.addElement(keyTransValue.substring(startIndex));

                String[] tokens = new String[parts.size()];
                parts.copyInto(tokens);
                // codes come in pairs
                if((tokens.length & 1) == 0)
                {
                    // An odd token count is skipped silently, so the map is only installed as
                    // whole pairs.
                    int keyPairs[] = new int[tokens.length];
                    int i = keyPairs.length;
                    // Every token is parsed into a local array before GameCanvas.keyMap is
                    // assigned, so a bad token aborts without publishing a partial map.
                    while(i != 0) 
                    {
                        i--;
                        keyPairs[i] = Integer.parseInt(tokens[i]);
                    }
                    GameCanvas.keyMap = keyPairs;
                    GameCanvas.keyMapEnabled = true;
                }
            }
            catch(Exception _ex)
            {
                // This is the last step, so returning here loses only the key translation; every
                // other setting is already applied.
                return;
            }
    }

    /**
     * Trims both the key and the found value; a whitespace-only value becomes "" rather than the
     * default.
     */
    private static String readProperty(String query, String defaultString)
    {
        String value = geminidiv.instance.getAppProperty(query.trim());
        if(value == null)
            value = defaultString;
        else
            value = value.trim();
        return value;
    }

    private static boolean parseFlag(String value)
    {
        // Calling equals on the literals makes a null value simply false.
        return "true".equals(value) || "1".equals(value);
    }


}
