package SolleNix.Custom.win;

public class WinUtils
{
// the user's roaming application data folder, or null where %APPDATA% is unset
public static String getUserDataPath()
{
return System.getenv("APPDATA");
}
}
