package SolleNix.Custom.X;

public class XUtils
{
// $XDG_CONFIG_HOME, or where it is unset or empty the XDG default ~/.config
public static String getXDGConfigHome()
{
String dir = System.getenv("XDG_CONFIG_HOME");
if (dir == null || dir.length() == 0)
{
return System.getProperty("user.home") + "/.config";
}
return dir;
}
}
